/*
 * Shared constants for fonts, menu labels, option choices, credit lines, and menu and timing
 * numbers. All are static and final, and other classes read them directly since the class cannot
 * be instantiated.
 */
package LordaNix;

import javax.microedition.lcdui.Font;

/**
 * Static strings, menus and symbolic constants for the game. This
 * class holds shared text and other constant data used by various parts of the
 * game.
 */
public class GameStrings {

    /**
     * Private constructor to prevent instantiation.
     */
    private GameStrings() {
    }
    /**
     * All five fonts are bold system face. TITLE_FONT and PLAIN_FONT are both medium, and
     * SMALL_FONT, SUBTITLE_FONT and MEDIUM_FONT are all small.
     */
    public static final Font SMALL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font PLAIN_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font TITLE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public static final Font SUBTITLE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font MEDIUM_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final String[] MAIN_MENU_ITEMS = {
        "Play", "Options", "Manual", "Hi-Score", "Credits", "Quit"
    };
    /**
     * This matches the six labels in MAIN_MENU_ITEMS only by being written as the same number, so
     * changing the label list means changing this literal too.
     */
    public static final int MAIN_MENU_LENGTH = 6;
    /**
     * In each row the first entry is the option name and the rest are its choices in order. Sound
     * has two choices and Difficulty has three, so the rows differ in length.
     */
    public static final String[][] OPTIONS =
            new String[][]{
                new String[]{"Sound", "<ON>", "<OFF>"},
                new String[]{"Difficulty", "< Easy >", "< Medium >", "< Hard >"},
            };
    public static final int OPTIONS_MENU_LENGTH = 6;
    public static final int PAUSE_MENU_LENGTH = 6;
    public static final int HELP_MENU_LENGTH = 6;
    public static final int SPLASH_MENU_LENGTH = 6;
    public static final int LEVEL_COUNT = 3;
    /**
     * Each row starts with a role heading followed by one or more names, so rows have different
     * lengths, and code that reads them must use each row's own length.
     */
    public static final String[][] CREDITS =
            new String[][]{
                new String[]{"Developed by", "Example Studios"},
                new String[]{"Game Design by", "Alan Brook", "Ben Carter"},
                new String[]{"Producer", "Chris Dale"},
                new String[]{"Art by", "Dana Ellis"},
                new String[]{"Programming by", "Evan Frost", "Fay Gordon"},
                new String[]{"Level Design by", "Alan Brook"},
                new String[]{"Sound and Music by", "Gina Hale"},
                new String[]{"Quality Assurance by", "Hugo Irwin", "Ivy Jones"}
            };
    public static final int MENU_SPACING = 40;
    public static final int SPLASH_DURATION_MS = 1500;
}
