/*
 * Binds a row of toolbar image buttons to a RichEditor. Each button found in the given toolbar
 * view gets a coloured icon and a click handler that calls the matching editor command, and ids
 * absent from the layout are skipped. Toggle state for text styles and lists lives in boolean
 * fields: clicks flip them, and processFormats overwrites them whenever the editor reports a
 * decoration change, so highlighting follows the cursor. Highlight is drawn as a colour filter
 * that setButtonColor picks from the two colours given to initialize. Font size, heading,
 * alignment and table choices open popup menus built from SimpleMenuAdapter items, and links go
 * through a dialog fed by the editor's current selection.
 */
package io.edo.ui.views.richeditor;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.RecyclerView;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import io.edo.edomobile.BaseActivity;
import io.edo.edomobile.R;
import io.edo.ui.adapters.SimpleMenuAdapter;
import io.edo.ui.dialogs.LinkPickerDialog;
import io.edo.ui.dialogs.RecyclerViewPopupDialog;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Icons;
import io.edo.utils.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RichEditorToolbar {

  /**
   * Keys looked up in the formats map carried by the editor's decoration change; each maps to
   * whether that style is active at the current selection.
   */
  public static final String FORMAT_BOLD = "bold";
  public static final String FORMAT_ITALIC = "italic";
  public static final String FORMAT_UNDERLINE = "underline";
  public static final String FORMAT_STRIKETHROUGH = "strikeThrough";
  public static final String FORMAT_UNORDERED_LIST = "unorderedList";
  public static final String FORMAT_ORDERED_LIST = "orderedList";
  public static final String FORMAT_H ="h";

  /**
   * Bounds of the table size picker. The loops in showTableMenu build MAX_COLUMNS times MAX_LINES
   * entries, 16 with both at 4, and the popup lays them out MAX_COLUMNS per row.
   */
  public static final int MAX_COLUMNS = 4;
  public static final int MAX_LINES = 4;

  /**
   * Colour filter that setButtonColor applies to an inactive button; mColorSelected below is used
   * when the button is active.
   */
  @ColorInt
  int mColorDefault;
  @ColorInt
  int mColorSelected;

  /**
   * Last known state of each toggle. A click flips it, and processFormats replaces it when the
   * editor reports the formats at the cursor; outdent and indent are only ever set by their own
   * clicks.
   */
  boolean isBold = false;
  boolean isItalic = false;
  boolean isUnderline = false;
  boolean isStrikethrough = false;
  int align = -1;
  boolean isBullets = false;
  boolean isNumbers = false;
  boolean isOutdent = false;
  boolean isIndent = false;



  /**
   * Editor that every button drives; its context is reused, and decoration updates are posted to
   * its queue.
   */
  RichEditor mEditor;
  Context mContext;


  /**
   * Toolbar buttons, each null when its id is not in the inflated layout; setButtonColor ignores
   * null, so shared code can touch any of them.
   */
  ImageButton bold;
  ImageButton italic;
  ImageButton underline;
  ImageButton strikeThrough;
  ImageButton btFontSize;
  ImageButton btHeading;
  ImageButton btAlign;
  ImageButton bullets;
  ImageButton numbers;
  ImageButton outdent;
  ImageButton indent;

  ImageButton insertTable;
  ImageButton insertLine;
  ImageButton link;

  ImageButton removeFormat;
  ImageButton undo;
  ImageButton redo;

  /**
   * True when processFormats saw either h1 or h2 active; it drives the heading button highlight.
   */
  boolean useHeading ;

  /**
   * Private so construction goes through initialize; it wires the decoration listener first, then
   * binds each button by id.
   */
  private RichEditorToolbar(RichEditor richEditor, View toolbarView,   @ColorInt int colorDefault, @ColorInt int colorSelected){
    mEditor=richEditor;
    mColorDefault = colorDefault;
    mColorSelected = colorSelected;
    mContext = mEditor.getContext();

    // The editor notifies with a Decoration whose formatsMap holds the active styles.
    mEditor.setDecorationChangeListener(new RichEditor.OnDecorationChangeListener() {
      @Override
      public void onDecorationChange(final RichEditor.Decoration decoration) {

        // Posting onto the editor view's queue runs the refresh on the UI thread, where button
        // colours are changed.
        mEditor.post(new Runnable() {
          @Override
          public void run() {
            // processFormats unboxes map values, so a key missing from the map throws
            // NullPointerException. It is caught here so one incomplete update does not crash the
            // listener; buttons after the failing key keep their previous colour.
            try {
              processFormats(decoration.formatsMap);
            } catch (NullPointerException e) {
              e.printStackTrace();
            }


          }
        });


      }
    });




    /** text effects**/
    bold = (ImageButton) toolbarView.findViewById(R.id.action_bold);
    if (bold != null) {
      bold.setImageDrawable(ToolbarIcons.bold(colorDefault));
      bold.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The flag is flipped locally before the editor confirms, and the next decoration change
          // overwrites it with the editor's real state. Italic, underline, strikethrough, bullets
          // and numbers follow the same pattern.
          isBold = !isBold;
          mEditor.setBold();
          setButtonColor(bold, isBold);

        }
      });

    }


    italic = (ImageButton) toolbarView.findViewById(R.id.action_italic);
    if (italic != null) {
      italic.setImageDrawable(ToolbarIcons.italic(colorDefault));
      italic.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          isItalic = !isItalic;
          mEditor.setItalic();
          setButtonColor(italic, isItalic);
        }
      });
    }


    underline = (ImageButton) toolbarView.findViewById(R.id.action_underline);
    if (underline != null) {
      underline.setImageDrawable(ToolbarIcons.underline(colorDefault));
      underline.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          isUnderline = !isUnderline;
          mEditor.setUnderline();
          setButtonColor(underline, isUnderline);
        }
      });
    }

    strikeThrough = (ImageButton) toolbarView.findViewById(R.id.action_strikethrough);
    if (strikeThrough != null) {
      strikeThrough.setImageDrawable(ToolbarIcons.strikeThrough(colorDefault));
      strikeThrough.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          isStrikethrough = !isStrikethrough;
          mEditor.setStrikeThrough();
          setButtonColor(strikeThrough,isStrikethrough);
        }
      });
    }

    btFontSize = (ImageButton) toolbarView.findViewById(R.id.action_font_size);
    if(btFontSize!=null){
      // Action buttons that have no toggle state are tinted with the selected colour from the
      // start.
      setButtonColor(btFontSize, true);
      btFontSize.setImageDrawable(ToolbarIcons.fontSize(colorDefault));
      btFontSize.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          showFontSizeMenu(view);
        }
      });


    }
    // Opens a menu of Normal, H1 and H2; the menu choice sets the highlight, and processFormats
    // later corrects it.
    btHeading = (ImageButton) toolbarView.findViewById(R.id.action_heading1);
    if(btHeading!=null){
      setButtonColor(btHeading, true);
      btHeading.setImageDrawable(ToolbarIcons.heading(colorDefault));
      btHeading.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          showHeadingMenu(view);
        }
      });
    }

    /** align **/
    btAlign = (ImageButton) toolbarView.findViewById(R.id.action_align_left);
    // The single align button shows the icon of the last alignment picked from its menu, starting
    // with left.
    if(btAlign!=null ){
      setButtonColor(btAlign, true);
      btAlign.setImageDrawable(ToolbarIcons.alignLeft(colorDefault));

      btAlign.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showAlignMenu(v);
        }
      });

    }



    /** bullets  **/
    bullets = (ImageButton) toolbarView.findViewById(R.id.action_insert_bullets);
    if (bullets != null) {
      setButtonColor(bullets, true);
      bullets.setImageDrawable(ToolbarIcons.unorderedList(colorDefault));
      bullets.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          isBullets =! isBullets;
          mEditor.setUnorderedList();
          setButtonColor(bullets,isBullets);
        }
      });

    }


    numbers= (ImageButton)  toolbarView.findViewById(R.id.action_insert_numbers);
    if (numbers != null) {
      setButtonColor(numbers, true);
      numbers.setImageDrawable(ToolbarIcons.orderedList(colorDefault));
      numbers.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          isNumbers =! isNumbers;
          mEditor.setOrderedList();
          setButtonColor(numbers,isNumbers);
        }
      });

    }

    outdent= (ImageButton)  toolbarView.findViewById(R.id.action_outdent);
    if (outdent != null) {
      setButtonColor(outdent, true);
      outdent.setImageDrawable(ToolbarIcons.outdent(colorDefault));
      outdent.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {


          // Outdent and indent highlight as a pair: pressing one lights it and dims the other, so
          // the last pressed of the two shows as active.
          mEditor.setOutdent();
          isOutdent = true;
          isIndent = false;
          setButtonColor(outdent,isOutdent);
          setButtonColor(indent,isIndent);

        }
      });

    }

    indent= (ImageButton)  toolbarView.findViewById(R.id.action_indent);
    if (indent != null) {
      setButtonColor(indent, true);
      indent.setImageDrawable(ToolbarIcons.indent(colorDefault));
      indent.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          mEditor.setIndent();
          isOutdent = false;
          isIndent = true;
          setButtonColor(outdent,isOutdent);
          setButtonColor(indent,isIndent);
        }
      });

    }


    insertTable= (ImageButton)  toolbarView.findViewById(R.id.action_insert_table);
    if (insertTable != null) {
      setButtonColor(insertTable, true);
      insertTable.setImageDrawable(ToolbarIcons.table(colorDefault));
      insertTable.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showTableMenu(v);
        }
      });

    }


    insertLine= (ImageButton)  toolbarView.findViewById(R.id.action_insert_line);
    if (insertLine != null) {
      setButtonColor(insertLine, true);
      insertLine.setImageDrawable(ToolbarIcons.line(colorDefault));
      insertLine.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Inserts directly, with no menu and no state change.
          mEditor.insertLine();
        }
      });

    }


    link= (ImageButton)  toolbarView.findViewById(R.id.action_insert_link);
    if (link != null) {
      setButtonColor(link, true);
      link.setImageDrawable(ToolbarIcons.link(colorDefault));
      link.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Passes the button as anchor; the dialog opens only after the editor returns the
          // current selection.
          showLinkDialog(v);

        }
      });

    }




    removeFormat= (ImageButton)  toolbarView.findViewById(R.id.action_remove_format);
    if (removeFormat != null) {
      setButtonColor(removeFormat, true);
      removeFormat.setImageDrawable(ToolbarIcons.clear(colorDefault));
      removeFormat.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Clears formatting in the editor; the toggle flags are left for the next decoration
          // change to correct.
          mEditor.removeFormat();

        }
      });

    }

    undo= (ImageButton)  toolbarView.findViewById(R.id.action_undo);
    if (undo != null) {
      setButtonColor(undo, true);
      undo.setImageDrawable(ToolbarIcons.undo(colorDefault));
      undo.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mEditor.undo();
        }
      });

    }






    try {
      processFormats(new HashMap<String, Boolean>());
    } catch (NullPointerException e) {
      e.printStackTrace();
    }


  }

  /**
   *
   * @param toolbarView Pass the view where you inflated the toolbar xml layout
   * @param colorDefault The color to use when a style/action is not active
   * @param colorSelected The color to use when a style/action is active
   */
  public static RichEditorToolbar initialize(RichEditor richEditor,  View toolbarView, @ColorInt int colorDefault, @ColorInt int colorSelected){
    // Each absent id in toolbarView simply leaves that button unbound, so partial toolbar layouts
    // work.
    return new RichEditorToolbar(richEditor,toolbarView,colorDefault,colorSelected);



  }

  /**
   * Copies each style flag out of the map and recolours its button. Values are Boolean objects
   * unboxed into boolean, so every key read here must be present. Otherwise a NullPointerException
   * propagates to the caller at that key, and the later buttons are not updated. Alignment,
   * outdent and indent are not part of this refresh.
   */
  private void processFormats(Map<String, Boolean> formatsMap) throws NullPointerException{

    isBold =  formatsMap.get(RichEditorToolbar.FORMAT_BOLD);
    setButtonColor(bold, isBold);

    isItalic =  formatsMap.get(RichEditorToolbar.FORMAT_ITALIC);
    setButtonColor(italic, isItalic);

    isUnderline = formatsMap.get(RichEditorToolbar.FORMAT_UNDERLINE);
    setButtonColor(underline, isUnderline);

    isStrikethrough = formatsMap.get(RichEditorToolbar.FORMAT_STRIKETHROUGH);
    setButtonColor(strikeThrough, isStrikethrough);

    // Headings arrive as separate h1 and h2 keys, not FORMAT_H, and either one lights the heading
    // button; for example, h1 false and h2 true gives useHeading true.
    boolean h1 = formatsMap.get("h1");
    boolean h2 = formatsMap.get("h2");

    useHeading = h1 || h2;
    setButtonColor(btHeading, useHeading);

    isBullets =  formatsMap.get(RichEditorToolbar.FORMAT_UNORDERED_LIST);
    setButtonColor(bullets, isBullets);

    isNumbers =  formatsMap.get(RichEditorToolbar.FORMAT_ORDERED_LIST);
    setButtonColor(numbers, isNumbers);


  }

  /**
   * The colour change goes through button.post, so it runs on the UI thread whatever thread calls
   * this. The selected flag is captured at call time, and a null button, meaning the id was absent
   * from the layout, is ignored.
   */
  private void setButtonColor(final ImageButton button, final boolean selected){
    if(button==null) return;

    button.post(new Runnable() {
      @Override
      public void run() {
        button.setColorFilter(selected ? mColorSelected : mColorDefault);
      }
    });


  }




  /**
   * Builds a popup with the fixed sizes 8, 10, 12, 14, 18 and 30. The context of v must be an
   * Activity, since it is cast for the dialog. Items are added to the list after the adapter and
   * dialog are created but before show, and each action applies its size and then closes the
   * dialog it captured.
   */
  public void showFontSizeMenu(View v){

    final List<SimpleMenuAdapter.Item> items = new ArrayList<SimpleMenuAdapter.Item>();
    final SimpleMenuAdapter adapter = new SimpleMenuAdapter(items, true);

    // The anonymous dialog supplies its adapter and column count; it is final so the item actions
    // below can dismiss it.
    final RecyclerViewPopupDialog dialog = new RecyclerViewPopupDialog((Activity)  v.getContext()) {
      @Override
      public RecyclerView.Adapter getAdapter() {
        return adapter;
      }

      @Override
      public int getColumns() {
        return 0;
      }
    };

    // The size is sent to the editor, but no font size state is kept here, so the font size button
    // is not highlighted per size.
    items.add(new SimpleMenuAdapter.Item("8", new Runnable() {
      @Override
      public void run() {

        mEditor.setFontSize(8);
        dialog.dismiss();
      }
    }));

    items.add(new SimpleMenuAdapter.Item("10", new Runnable() {
      @Override
      public void run() {

        mEditor.setFontSize(10);
        dialog.dismiss();
      }
    }));

    items.add(new SimpleMenuAdapter.Item("12", new Runnable() {
      @Override
      public void run() {

        mEditor.setFontSize(12);
        dialog.dismiss();
      }
    }));

    items.add(new SimpleMenuAdapter.Item("14", new Runnable() {
      @Override
      public void run() {

        mEditor.setFontSize(14);
        dialog.dismiss();
      }
    }));

    items.add(new SimpleMenuAdapter.Item("18", new Runnable() {
      @Override
      public void run() {

        mEditor.setFontSize(18);
        dialog.dismiss();
      }
    }));

    items.add(new SimpleMenuAdapter.Item("30", new Runnable() {
      @Override
      public void run() {

        mEditor.setFontSize(30);
        dialog.dismiss();
      }
    }));

    dialog.setTitle( Strings.get(R.string.fontSize) );
    dialog.show();



  }

  /**
   * Same popup pattern as the font size menu, with choices to clear the heading or to set level 1
   * or 2.
   */
  public void showHeadingMenu(View v){

    final List<SimpleMenuAdapter.Item> items = new ArrayList<SimpleMenuAdapter.Item>();
    final SimpleMenuAdapter adapter = new SimpleMenuAdapter(items, true);

    final RecyclerViewPopupDialog dialog = new RecyclerViewPopupDialog((Activity) v.getContext()) {
      @Override
      public RecyclerView.Adapter getAdapter() {
        return adapter;
      }

      @Override
      public int getColumns() {
        return 0;
      }
    };

    //Remove Heading
    items.add(new SimpleMenuAdapter.Item("Normal", new Runnable() {
      @Override
      public void run() {

        // The highlight is set at once for feedback; processFormats later sets it from the
        // editor's h1 and h2 flags.
        mEditor.removeHeading();
        setButtonColor(btHeading, false);


        dialog.dismiss();
      }
    }));


    items.add(new SimpleMenuAdapter.Item("H1", new Runnable() {
      @Override
      public void run() {

        mEditor.setHeading(1);
        setButtonColor(btHeading, true);

        dialog.dismiss();
      }
    }));

    items.add(new SimpleMenuAdapter.Item("H2", new Runnable() {
      @Override
      public void run() {

        mEditor.setHeading(2);
        setButtonColor(btHeading, true);

        dialog.dismiss();
      }
    }));



    //set title
    dialog.setTitle(Strings.get(R.string.paragraphFormat));

    dialog.show();



  }




  /**
   * Offers left, centre and right, each listed with its own icon in the theme tint; the dialog has
   * no title.
   */
  public void showAlignMenu(View v){

    final List<SimpleMenuAdapter.Item> items = new ArrayList<SimpleMenuAdapter.Item>();
    final SimpleMenuAdapter adapter = new SimpleMenuAdapter(items, true);

    final RecyclerViewPopupDialog dialog = new  RecyclerViewPopupDialog((Activity) v.getContext() ) {
      @Override
      public RecyclerView.Adapter getAdapter() {
        return adapter;
      }

      @Override
      public int getColumns() {
        return 0;
      }
    };

    items.add(new SimpleMenuAdapter.Item( ToolbarIcons.alignLeft(ETheme.tintColor),  Strings.get(R.string.left), new Runnable() {
      @Override
      public void run() {
        mEditor.setAlignLeft();
        // Replaces the toolbar icon with the chosen alignment drawn in the selected colour, so the
        // button shows the current choice and not just a highlight.
        btAlign.setImageDrawable(ToolbarIcons.alignLeft(mColorSelected));
        dialog.dismiss();
      }
    }));

    items.add(new SimpleMenuAdapter.Item(ToolbarIcons.alignCenter(ETheme.tintColor),  Strings.get(R.string.center), new Runnable() {
      @Override
      public void run() {
        mEditor.setAlignCenter();
        btAlign.setImageDrawable(ToolbarIcons.alignCenter(mColorSelected));
        dialog.dismiss();
      }
    }));

    items.add(new SimpleMenuAdapter.Item(ToolbarIcons.alignRight(ETheme.tintColor),  Strings.get(R.string.right), new Runnable() {
      @Override
      public void run() {
        mEditor.setAlignRight();
        btAlign.setImageDrawable(ToolbarIcons.alignRight(mColorSelected));
        dialog.dismiss();
      }
    }));

    //set title
    dialog.setTitle(null);

    dialog.show();



  }




  /**
   * Offers a grid of table sizes from 1x1 to 4x4, laid out in MAX_COLUMNS columns; the context of
   * view must be an Activity.
   */
  public void showTableMenu(View view){

    final List<SimpleMenuAdapter.Item> items = new ArrayList<SimpleMenuAdapter.Item>();
    final SimpleMenuAdapter adapter = new SimpleMenuAdapter(items, false);

    final RecyclerViewPopupDialog dialog = new RecyclerViewPopupDialog((Activity)  view.getContext() ) {
      @Override
      public RecyclerView.Adapter getAdapter() {
        return adapter;
      }

      @Override
      public int getColumns() {
        return MAX_COLUMNS;
      }
    };


    // One square drawable is shared by every grid item.
    Drawable d = ToolbarIcons.square(ETheme.valueColor);

    // The outer index i changes slowest, so items come in the order 1x1, 1x2, 1x3, 1x4, 2x1 and so
    // on; in a 4 wide grid each row shares the same i.
    for(int i =1;i<=MAX_COLUMNS;i++)
      for(int j =1;j<=MAX_LINES;j++){
        // Copies are needed because the Runnable can capture only final locals. Title and call
        // agree: the item titled 2x3 calls insertTable(2, 3).
        final int lines = i;
        final int columns = j;

        String title =  i + "x" +j;
        items.add(new SimpleMenuAdapter.Item(d, title, new Runnable() {
          @Override
          public void run() {

            mEditor.insertTable(lines, columns);
            dialog.dismiss();
          }
        }));
      }


    //set title
    dialog.setTitle(Strings.get(R.string.insertTable));

    dialog.show();



  }

  /**
   * Asks the editor for the selected text through a callback, then opens a LinkPickerDialog
   * prefilled with it; the anchor view's context must be a BaseActivity.
   */
  public void showLinkDialog(final View anchorView){

    mEditor.getSelectedText(new RichEditor.SelectedTextListener() {
      @Override
      public void onSelectedText(String selectedText) {


        // Creating the dialog through the anchor view's queue puts it on the UI thread, whatever
        // thread delivers the selection.
        anchorView.post(new Runnable() {
          @Override
          public void run() {

            new LinkPickerDialog( (BaseActivity) anchorView.getContext(), selectedText, new LinkPickerDialog.NewLinkListener() {
              @Override
              public void onNewLink(String url, String linkText) {
                // Inserts the url and text returned by the dialog, not the earlier selection.
                mEditor.insertLink(url, linkText);

              }
            }).show();

          }
        });


      }
    });



  }


  /**
   * Builds FontAwesome icons tinted with a given colour for the toolbar buttons and menu items;
   * each method passes its icon, the colour and SIZE to Icons.getIcon.
   */
  public static class ToolbarIcons {

    /**
     * Size passed to Icons.getIcon for every icon except square, which scales it up.
     */
    public static final  int SIZE =   20;

    /**
     * The colour is a boxed Integer, so the int colours passed in are autoboxed.
     */
    public static final Drawable  bold( Integer color){
      return Icons.getIcon(FontAwesomeIcons.fa_bold, color, SIZE);
    }

    public static final Drawable  italic( Integer color){
      return Icons.getIcon(FontAwesomeIcons.fa_italic, color, SIZE);
    }

    public static final Drawable  underline( Integer color) {
      return Icons.getIcon(FontAwesomeIcons.fa_underline, color, SIZE);
    }

    public static final Drawable  strikeThrough(Integer color) {
      return Icons.getIcon(FontAwesomeIcons.fa_strikethrough, color, SIZE);
    }

    public static final Drawable  fontSize(Integer color) {
      return Icons.getIcon(FontAwesomeIcons.fa_text_height, color, SIZE);
    }

    public static final Drawable  heading(Integer color) {
      return Icons.getIcon(FontAwesomeIcons.fa_paragraph, color, SIZE);
    }


    public static final Drawable  alignLeft( Integer color){
      return Icons.getIcon(FontAwesomeIcons.fa_align_left, color, SIZE);
    }

    public static final Drawable  alignCenter( Integer color){
      return Icons.getIcon(FontAwesomeIcons.fa_align_center, color, SIZE);
    }

    public static final Drawable  alignRight( Integer color){
      return Icons.getIcon(FontAwesomeIcons.fa_align_right, color, SIZE);
    }


    public static final Drawable  orderedList( Integer color){
      return Icons.getIcon(FontAwesomeIcons.fa_list_ol, color, SIZE);
    }

    public static final Drawable  unorderedList( Integer color){
      return Icons.getIcon(FontAwesomeIcons.fa_list_ul, color, SIZE);
    }




    public static final Drawable  indent( Integer color){
      return Icons.getIcon(FontAwesomeIcons.fa_indent, color, SIZE);
    }

    public static final Drawable  outdent( Integer color){
      return Icons.getIcon(FontAwesomeIcons.fa_outdent, color, SIZE);
    }


    public static final Drawable  table(Integer color) {
      return Icons.getIcon(FontAwesomeIcons.fa_table, color, SIZE);
    }

    /**
     * Table grid cells are drawn larger: 20 times 2.5 is 50.0, which the cast turns into 50.
     */
    public static final Drawable  square( Integer color){
      return Icons.getIcon(FontAwesomeIcons.fa_square_o, color, (int) (SIZE*2.5));
    }

    public static final Drawable  line(Integer color) {
      return Icons.getIcon(FontAwesomeIcons.fa_minus, color, SIZE);
    }

    public static final Drawable  link( Integer color){
      return Icons.getIcon(FontAwesomeIcons.fa_link, color, SIZE);
    }

    public static final Drawable  clear (Integer color){
      return Icons.getIcon(FontAwesomeIcons.fa_eraser, color, SIZE);
    }

    public static final Drawable  undo(Integer color) {
      return Icons.getIcon(FontAwesomeIcons.fa_undo, color, SIZE);
    }






  }

}
