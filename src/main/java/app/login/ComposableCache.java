/*
 * Holds ten shared S.b_2 instances, each built once in the static initializer from a fixed int, a
 * TextButtonContent or HintTextContent constant, and false. The class is abstract and has only
 * static members, so callers read the fields directly and never create an instance.
 */
package app.login;

public abstract class ComposableCache {
    public static final S.b_2 cardLayout;
    public static final S.b_2 sixDigitField;
    public static final S.b_2 idleField;
    public static final S.b_2 passwordField;
    public static final S.b_2 personaField;
    public static final S.b_2 phoneField;
    public static final S.b_2 sectionHeader;
    public static final S.b_2 styleField;
    public static final S.b_2 codeField;
    public static final S.b_2 subsectionTitle;

    static {
        sectionHeader = new S.b_2(1180500366, TextButtonContent.PREVIOUS_STEP, false);
        subsectionTitle = new S.b_2(-82520974, TextButtonContent.SKIP_GUIDE, false);
        cardLayout = new S.b_2(-395353722, TextButtonContent.HIDE, false);
        // Field names do not match their content: personaField wraps passwordLabel, and idleField
        // and sixDigitField wrap each other's namesakes, so choose a field by what it wraps.
        personaField = new S.b_2(197952409, HintTextContent.passwordLabel, false);
        styleField = new S.b_2(-146963336, HintTextContent.minEightDigitLabel, false);
        passwordField = new S.b_2(-2010174077, HintTextContent.phoneLabel, false);
        phoneField = new S.b_2(-457086716, HintTextContent.elevenDigitLabel, false);
        codeField = new S.b_2(-1818216732, HintTextContent.codeLabel, false);
        idleField = new S.b_2(534641509, HintTextContent.sixDigitLabel, false);
        sixDigitField = new S.b_2(607521936, HintTextContent.idleLabel, false);
    }
}
