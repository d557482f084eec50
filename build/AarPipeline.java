// Build step run by maven-antrun-plugin (Java's single-file launcher): what Android's Gradle plugin would do.
// 1. jetifies the AARs that still use the support library, 2. unpacks every AAR and puts its classes on the
// class path (test-only AARs on the test class path), 3. mends the three constructs of AAR resources that
// Debian's aapt (v1) rejects, 4. merges assets and runs aapt: R for the app and every library package, and the
// resource apk that Robolectric loads, named in com/android/tools/test_config.properties.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Turns the AARs under target/aars into class-path entries, merged assets and aapt output for a
 * plain build, reading the project base folder and the framework resource path from the arguments.
 * Every AAR in aars/all is unpacked, but only those whose relative path also occurs under
 * aars/main count as main. Main AARs give their classes to target/classes and add their package
 * names, mended res folders and assets. Test-only AARs only add classes to target/test-classes.
 * jetify must run before the unpack loop, so that what gets unpacked is the rewritten archive.
 * After the loop, a single aapt call writes the R sources and resources.ap_, and a properties file
 * points the tests at them.
 */
public class AarPipeline {
    /**
     * The app's own package is left out of --extra-packages and written as android_custom_package
     * for the tests.
     */
    static final String APP_PACKAGE = "io.edo.agenda";
    static final String[] EXTRA_APP_PACKAGES = {"io.edo.edomobile"};
    /**
     * The package attribute is found in the manifest text with a regex rather than an XML parse,
     * so only the first match counts.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        String frameworkRes = args[1];
        Path target = base.resolve("target");
        Path aarsMain = target.resolve("aars/main");
        Path aarsAll = target.resolve("aars/all");
        Path unpacked = target.resolve("aar");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");

        List<Path> all = list(aarsAll, ".aar");
        // The paths are made relative so that they can be compared with paths relative to aarsAll;
        // an AAR present in both trees is main, and any other is test-only.
        Set<Path> mainRel = list(aarsMain, ".aar").stream().map(aarsMain::relativize).collect(Collectors.toSet());
        jetify(all);

        List<Path> resDirs = new ArrayList<>();
        // The set keeps insertion order and drops duplicates, so the colon-joined --extra-packages
        // list is the same from run to run.
        Set<String> packages = new LinkedHashSet<>(java.util.Arrays.asList(EXTRA_APP_PACKAGES));
        Path assets = target.resolve("merged-assets");
        // merged-assets is rebuilt on every run, so that an asset removed from an AAR or from the
        // app does not linger.
        deleteTree(assets);
        Files.createDirectories(assets);
        for (Path aar : all) {
            Path rel = aarsAll.relativize(aar);
            boolean main = mainRel.contains(rel);
            // The folder is named after the AAR's grandparent path, e.g.
            // com/example/lib/1.0/lib-1.0.aar unpacks into target/aar/com.example.lib.
            Path dir = unpacked.resolve(rel.getParent().getParent().toString().replace('/', '.'));
            // The AAR's modification time is the stamp, so an unchanged AAR whose .unpacked marker
            // is newer is not unpacked again.
            unzip(aar, dir, aar.toFile().lastModified());
            Path jarTarget = main ? classes : testClasses;
            List<Path> jars = new ArrayList<>(list(dir.resolve("libs"), ".jar"));
            jars.add(dir.resolve("classes.jar"));
            for (Path jar : jars) {
                // Stamp 0 forces extraction every time and leaves no marker in the class folder;
                // jars unpacked later overwrite same-named entries from earlier ones.
                if (Files.exists(jar)) unzip(jar, jarTarget, 0);
            }
            // Test-only AARs contribute only classes; their manifest, resources and assets are
            // ignored.
            if (!main) continue;
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                Matcher m = PACKAGE.matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
                if (m.find() && !m.group(1).equals(APP_PACKAGE)) packages.add(m.group(1));
            }
            Path res = dir.resolve("res");
            // Only res folders holding at least one non-hidden file become -S arguments.
            if (Files.isDirectory(res) && !list(res, "").isEmpty()) {
                // The mend runs again on already mended files when the AAR is not re-unpacked; its
                // replacements match nothing the second time, so those files are left untouched.
                mendResources(res);
                resDirs.add(res);
            }
            copyTree(dir.resolve("assets"), assets);
        }
        // The app's assets are copied last, so they overwrite same-named files from any AAR.
        copyTree(base.resolve("src/main/assets"), assets);

        Path gen = target.resolve("generated-sources/aapt");
        Files.createDirectories(gen);
        Path apk = target.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(java.util.Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes));
        Path appRes = base.resolve("src/main/res");
        // The app's res goes first among the -S folders, because aapt gives the leftmost match
        // precedence over the library resources.
        if (Files.isDirectory(appRes)) resDirs.add(0, appRes);
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        Collections.addAll(cmd, "-A", assets.toString(), "-J", gen.toString(),
                "--extra-packages", String.join(":", packages), "-F", apk.toString());
        // aapt's output goes to the build log, and a non-zero exit fails the whole step.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The file is written under test-classes so that it lies on the test class path, where
        // Robolectric reads it.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, ("android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Rewrites in place every AAR whose classes still name the support library (once: a marker remembers it). */
    static void jetify(List<Path> aars) throws IOException {
        // The mappings and the done entries are built together; each done entry holds the AAR, the
        // jetifier output and the marker.
        Set<FileMapping> mappings = new LinkedHashSet<>();
        List<Path[]> done = new ArrayList<>();
        for (Path aar : aars) {
            Path marker = Paths.get(aar + ".jetified");
            // A marker at least as new as the AAR means the AAR was already rewritten. AARs that
            // don't use the support library get no marker, so they are scanned again on every run.
            if (Files.exists(marker) && marker.toFile().lastModified() >= aar.toFile().lastModified()) continue;
            // androidx.core ships android.support.v4 classes of its own: androidx is never jetified.
            if (aar.toString().contains("/androidx/") || !usesSupportLibrary(aar)) continue;
            Path out = Paths.get(aar + ".jetifier-out.aar");
            mappings.add(new FileMapping(aar.toFile(), out.toFile()));
            done.add(new Path[]{aar, out, marker});
        }
        if (mappings.isEmpty()) return;
        // A single processor with jetifier's default config transforms all the collected mappings
        // in one call; the KEEP_PREVIOUS timestamps policy is passed in.
        Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, true, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        processor.transform2(mappings, true, false);
        for (Path[] d : done) {
            // The output replaces the original first, and the marker is written after it, so the
            // marker's time is at least the AAR's and the next run skips it.
            Files.move(d[1], d[0], StandardCopyOption.REPLACE_EXISTING);
            Files.write(d[2], new byte[0]);
        }
    }

    static boolean usesSupportLibrary(Path aar) throws IOException {
        // Class files hold referenced class names as UTF-8 text, so a plain byte search for the
        // internal prefix finds references.
        byte[] needle = "android/support/".getBytes(StandardCharsets.US_ASCII);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            ZipEntry entry = zip.getEntry("classes.jar");
            if (entry == null) return false;
            try (InputStream in = zip.getInputStream(entry)) {
                // ZipFile only opens files, so the nested classes.jar is copied to a temporary
                // file, which the finally below deletes.
                Path tmp = Files.createTempFile("classes", ".jar");
                Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                try (ZipFile jar = new ZipFile(tmp.toFile())) {
                    for (ZipEntry e : Collections.list(jar.entries())) {
                        if (!e.getName().endsWith(".class")) continue;
                        // The support library's own classes are skipped, so only references from
                        // other classes count.
                        if (e.getName().startsWith("android/support/")) continue;
                        try (InputStream c = jar.getInputStream(e)) {
                            if (indexOf(c.readAllBytes(), needle) >= 0) return true;
                        }
                    }
                } finally {
                    Files.delete(tmp);
                }
            }
        }
        return false;
    }

    /**
     * Naive search: for data "xxandroid/support/" it returns 2; data shorter than the needle gives
     * -1.
     */
    static int indexOf(byte[] data, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= data.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The three constructs of AAR resources that aapt v1 rejects. */
    static void mendResources(Path res) throws IOException {
        for (Path xml : list(res, ".xml")) {
            String text = new String(Files.readAllBytes(xml), StandardCharsets.UTF_8);
            String mended;
            // In values* folders, <id name="a"/> becomes <item type="id" name="a"/> and format is
            // dropped from attrs in the android: namespace. Other folders get "@id/" turned into
            // "@+id/".
            if (xml.getParent().getFileName().toString().startsWith("values")) {
                mended = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
            } else {
                mended = text.replace("\"@id/", "\"@+id/");
            }
            // Only changed files are written, so unchanged resources keep their modification
            // times.
            if (!mended.equals(text)) Files.write(xml, mended.getBytes(StandardCharsets.UTF_8));
        }
    }

    static void unzip(Path zip, Path dest, long stamp) throws IOException {
        Path marker = dest.resolve(".unpacked");
        // A stamp of 0 disables the up-to-date check.
        if (stamp != 0 && Files.exists(marker) && marker.toFile().lastModified() >= stamp) return;
        try (ZipFile z = new ZipFile(zip.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                Path out = dest.resolve(e.getName()).normalize();
                // Normalizing and then testing the prefix keeps entries with ".." from being
                // written outside dest.
                if (!out.startsWith(dest)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (InputStream in = z.getInputStream(e)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The marker is written only after every entry has been extracted, so an interrupted
        // unpack is redone.
        if (stamp != 0) Files.write(marker, new byte[0]);
    }

    static void copyTree(Path from, Path to) throws IOException {
        // A missing source folder gives an empty list, so nothing is copied; hidden files are
        // skipped.
        for (Path f : list(from, "")) {
            Path out = to.resolve(from.relativize(f).toString());
            Files.createDirectories(out.getParent());
            Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each path before its parent, so every folder is already empty
            // when it is deleted.
            for (Path p : s.sorted(Collections.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static List<Path> list(Path dir, String suffix) throws IOException {
        // A missing folder gives an empty list, and the suffix "" matches every file; the result
        // is sorted so the order of AARs and jars is the same on each run.
        if (!Files.isDirectory(dir)) return Collections.emptyList();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).filter(p -> p.toString().endsWith(suffix)
                    && !p.getFileName().toString().startsWith(".")).sorted().collect(Collectors.toList());
        }
    }
}
