/*
 * Loads plugin metadata from the app's root assets and answers lookups from it. loadMeta lists the
 * assets, parses each matching XML file with a DOM builder and passes the root element's children
 * to parseMetaNodes. That method routes each element by tag name into the shared sets, the package
 * name field and the menu and preference lists. findMenu, findMenuById and findPreference search
 * those lists, so they find nothing until loadMeta has run, and a repeated loadMeta call appends
 * to the lists again.
 */
package com.sydalio.android;

import android.content.Context;

import java.io.InputStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Collects data from every root asset whose name ends in "sydalio_meta.xml". The sets gather
 * entries from all such files, and menus and preferences are appended in file order.
 */
final class SydalioMeta {

	/**
	 * Filled from the comma-separated AllowStrings text, with each piece kept untrimmed.
	 */
	Set<String> allowStrings = new HashSet<String>();

	Set<PluginVersion> pluginVersions = new HashSet<PluginVersion>();

    String packageName;

	/**
	 * Appended in asset-list order across all meta files, so in findMenu the first matching entry
	 * in that order wins.
	 */
	private ArrayList<MenuModel> menus = new ArrayList<MenuModel>();

	private ArrayList<PreferenceModel> preferences = new ArrayList<PreferenceModel>();


    final void loadMeta(Context context) {
        try {
            // Only the asset root is listed, so meta files in subfolders are not found.
            String[] files = context.getAssets().list("");
            if (files != null) {
                Document doc = null;
                DocumentBuilder dBuilder = null;
                String fileName;
                for (int i = 0; i < files.length; i++) {
                    fileName = files[i];
                    // The suffix match also accepts prefixed names such as "x_sydalio_meta.xml".
                    // Those files add allow strings, plugin versions, menus and preferences, but
                    // no package name.
                    if (!fileName.endsWith("sydalio_meta.xml")) {
                        continue;
                    }
                    // only the file named exactly sydalio_meta.xml provides the package name
                    boolean isProdMeta = fileName.equals("sydalio_meta.xml");
                    Logger.info("sydalio_meta found : " + fileName);
                    dBuilder = DocumentBuilderFactory.newInstance()
                            .newDocumentBuilder();
                    InputStream in = context.getAssets().open(fileName);
                    try {
                        doc = dBuilder.parse(in);
                    } finally {
                        in.close();
                    }
                    doc.getDocumentElement().normalize();
                    parseMetaNodes(doc.getDocumentElement().getChildNodes(), isProdMeta);
                }
            } else {
                // With no listing this returns before the debug checks below run.
                Logger.error("Error 300 - No sydalio_meta.xml found. Are you using the Sydalio Plugin?");
                return;
            }
        } catch (Exception e) {
            // Any exception, including one thrown by parsePluginVersions, ends the loop: data from
            // files already parsed is kept and later files are skipped.
            Logger.error("Error 301 - Parsing of sydalio_meta.xml failed. Please clean and build your project again.");
        }

        // These checks only log, and a missing value does not stop loading.
        if (getAllowStrings() == null || getAllowStrings().size() <= 0) {
            Logger.debug("%s not found! Is the sydalio plugin running correctly?", "allow strings");
        }
        if (getPluginVersions() == null || getPluginVersions().size() <= 0) {
            Logger.debug("%s not found! Is the sydalio plugin running correctly?", "plugin versions");
        }
        if (getPackageName() == null) {
            Logger.debug("%s not found! Is the sydalio plugin running correctly?", "package name");
        }
    }

    private void parseMetaNodes(NodeList nNADs, boolean isProdMeta) {
        Node nNAD = null;
        Element eNAD = null;
        for (int i = 0; i < nNADs.getLength(); i++) {
            nNAD = nNADs.item(i);
            // Text and comment nodes between elements are skipped, and unknown tag names fall
            // through to default.
            if (nNAD.getNodeType() == Node.ELEMENT_NODE) {
                eNAD = (Element) nNAD;
                switch (nNAD.getNodeName()) {
                case "AllowStrings":
                	// Example: the text "a,b,a" adds "a" and "b".
                	allowStrings.addAll(Arrays.asList(nNAD.getTextContent().split(",")));
                	break;
                case "PluginVersion":
                	pluginVersions.addAll(Arrays.asList(parsePluginVersions(nNAD
                        .getTextContent())));
                	break;
                case "PackageName":
                    if (isProdMeta) {
                        // Only one asset can have this exact name, so the value comes from a
                        // single file, where the last PackageName element wins.
                        packageName = nNAD.getTextContent();
                    }
                    break;
                case "Menu":
                    MenuModel menu = new MenuModel(eNAD);
                    menus.add(menu);
                    break;
                case "Preference":
                    PreferenceModel preference = new PreferenceModel(eNAD);
                    preferences.add(preference);
                    break;
                default:
                    break;
                }
            }
        }
    }


    // entries have the form "name:version", separated by commas
    private static PluginVersion[] parsePluginVersions(String sPluginVersions) {
        // Example: "core:1.2,ui:3.0" gives name "core" with version "1.2" and name "ui" with
        // version "3.0". The version is everything after the first colon, and an entry with no
        // colon makes substring throw.
        String[] sVersions = sPluginVersions.split(",");
        ArrayList<PluginVersion> pluginVersions = new ArrayList<PluginVersion>();
        for (String sVersion : sVersions) {
            PluginVersion version = new PluginVersion();
            version.name = sVersion.substring(0, sVersion.indexOf(":"));
            version.version = sVersion.substring(sVersion.indexOf(":") + 1,
                    sVersion.length());
            pluginVersions.add(version);
        }
        return pluginVersions
                .toArray(new PluginVersion[pluginVersions.size()]);
    }

	private Set<String> getAllowStrings() {
        return allowStrings;
    }

	private Set<PluginVersion> getPluginVersions() {
        return pluginVersions;
    }

	private String getPackageName() {
        return packageName;
    }
	
	final MenuModel findMenuById(String menuId) {
		return findMenu(null, menuId);
	}

	/**
	 * Uses two passes: first an entry matching both layoutName and id, then any entry with that
	 * id, so a layout-specific menu takes priority over a general one. menuId must be non-null,
	 * and the first match in list order is returned.
	 */
	final MenuModel findMenu(String activity, String menuId) {
		if (activity != null) {
			for (MenuModel menu : menus) {
				if (activity.equals(menu.layoutName) && menuId.equals(menu.id))
					return menu;
			}
		}

		for (MenuModel menu : menus) {
			if (menuId.equals(menu.id))
				return menu;
		}

		return null;
	}

	/**
	 * Uses the same two-pass order as findMenu, matching group and name first and then name alone.
	 * A null argument returns null without searching.
	 */
	final PreferenceModel findPreference(String preferenceScreen, String layoutName) {
		if (preferenceScreen != null && layoutName != null) {

			for (PreferenceModel preference : preferences) {
				if (preferenceScreen.equals(preference.group)
						&& layoutName.equals(preference.name))
					return preference;
			}

			for (PreferenceModel preference : preferences) {
				if (layoutName.equals(preference.name))
					return preference;
			}
		}
		return null;
	}


    @Override
	public final String toString() {
		return "SydalioMeta : allowStrings: " + allowStrings.size()
				+ "; modules : " + pluginVersions.size() + " package name : " + packageName + ";";
	}
}
