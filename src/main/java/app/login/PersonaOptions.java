/*
 * Builds a set of option lists once, during class initialization, and exposes twelve of them as
 * public static fields that other code reads directly. Eleven fields hold strings, many of them
 * given as escape sequences, and one holds PlatformSkin objects. Each list keeps the literal order
 * written here. Any reader that stores a position instead of the value depends on that order
 * staying unchanged.
 */
package app.login;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Declared abstract and has only static members, so it cannot be instantiated directly. Every
 * reader shares the same list objects.
 */
public abstract class PersonaOptions {

    /**
     * All twelve fields are assigned in the static block, in the same order as they are declared
     * here.
     */
    public static final List assistantNames;

    /**
     * Three entries.
     */
    public static final List genders;

    /**
     * Eight entries. Inserting an option shifts the position of every later one.
     */
    public static final List personalityTraits;

    /**
     * Four entries.
     */
    public static final List sleepTypes;

    /**
     * Five entries.
     */
    public static final List workSchedules;

    /**
     * Seven entries.
     */
    public static final List replyStyles;

    /**
     * Four entries.
     */
    public static final List proactivenessLevels;

    /**
     * Six entries.
     */
    public static final List companionRoles;

    /**
     * Four entries.
     */
    public static final List relationshipTypes;

    /**
     * Eight entries. The first one is the same escaped string as the third entry of sleepTypes.
     */
    public static final List habitTags;

    /**
     * Three entries.
     */
    public static final List verbosityLevels;

    /**
     * Holds two PlatformSkin objects rather than strings. Like the other fields it uses the raw
     * List type, so readers get Object elements and must cast them.
     */
    public static final List platforms;

    static {
        
        // Java requires each final field to be assigned exactly once in this block. If any builder
        // call throws, class initialization fails. The first access then raises
        // ExceptionInInitializerError, and later accesses raise NoClassDefFoundError. This list
        // has five entries and begins with "TorlaNo".
        assistantNames = CollectionsKt.listOf((new String[]{
            "TorlaNo", "\u5C0F\u8702", "\u5927\u9EC4\u8702", "\u4E8C\u599E", "\u963F\u9EC4"
        }));
        CollectionsKt.listOf((new String[]{
            "\u4E3B\u4EBA", "\u8001\u677F", "\u4EB2\u7231\u7684", "\u76F4\u547C\u6211\u7684\u540D\u5B57", "\u4E0D\u7528\u79F0\u547C"
        }));
        genders = CollectionsKt.listOf((new String[]{
            "\u7537", "\u5973", "\u4E0D\u4FBF\u900F\u9732"
        }));
        CollectionsKt.listOf((new String[]{
            "18 \u5C81\u4EE5\u4E0B", "18-25", "26-35", "36-45", "46-60", "60 \u5C81\u4EE5\u4E0A"
        }));
        personalityTraits = CollectionsKt.listOf((new String[]{
            "\u5185\u5411\u5B89\u9759", "\u5916\u5411\u5065\u8C08", "\u6025\u6027\u5B50", "\u6162\u70ED", "\u7406\u6027\u52A1\u5B9E", "\u611F\u6027\u6D6A\u6F2B", "\u5B8C\u7F8E\u4E3B\u4E49", "\u968F\u548C\u597D\u8BF4\u8BDD"
        }));
        sleepTypes = CollectionsKt.listOf((new String[]{
            "\u65E9\u8D77\u578B", "\u71AC\u591C\u578B", "\u4F5C\u606F\u89C4\u5F8B", "\u7ECF\u5E38\u5012\u73ED"
        }));
        CollectionsKt.listOf((new String[]{
            "\u4E0A\u73ED\u65CF", "\u6280\u672F\u7814\u53D1", "\u9500\u552E\u5E02\u573A", "\u6559\u5E08", "\u533B\u62A4", "\u516C\u52A1\u5458\u4E8B\u4E1A", "\u4E2A\u4F53\u7ECF\u8425", "\u81EA\u7531\u804C\u4E1A", "\u521B\u4E1A\u8005", "\u5B66\u751F", "\u9000\u4F11", "\u5F85\u4E1A"
        }));
        workSchedules = CollectionsKt.listOf((new String[]{
            "\u671D\u4E5D\u665A\u4E94", "\u7ECF\u5E38\u52A0\u73ED", "\u7ECF\u5E38\u51FA\u5DEE", "\u8F6E\u73ED\u5012\u73ED", "\u65F6\u95F4\u81EA\u7531"
        }));
        CollectionsKt.listOf((new String[]{
            "\u72EC\u5C45", "\u4E0E\u4F34\u4FA3\u540C\u4F4F", "\u4E0E\u7236\u6BCD\u540C\u4F4F", "\u5DF2\u5A5A\u6709\u5A03", "\u5408\u79DF", "\u516C\u53F8\u5BBF\u820D"
        }));
        CollectionsKt.listOf((new String[]{
            "\u672A\u5A5A", "\u604B\u7231\u4E2D", "\u5DF2\u5A5A", "\u6709\u5B69\u5B50", "\u9700\u8981\u7167\u987E\u7236\u6BCD"
        }));
        CollectionsKt.listOf((new String[]{
            "\u8FD0\u52A8\u5065\u8EAB", "\u6E38\u620F", "\u97F3\u4E50", "\u5F71\u89C6\u8FFD\u5267", "\u9605\u8BFB", "\u6444\u5F71", "\u7F8E\u98DF\u70F9\u996A", "\u65C5\u884C", "\u6570\u7801\u79D1\u6280", "\u6C7D\u8F66", "\u9493\u9C7C", "\u5BA0\u7269", "\u624B\u4F5C", "\u6295\u8D44\u7406\u8D22"
        }));
        replyStyles = CollectionsKt.listOf((new String[]{
            "\u7B80\u6D01\u76F4\u63A5", "\u8BE6\u7EC6\u89E3\u91CA", "\u591A\u9F13\u52B1\u6211", "\u5E26\u70B9\u5E7D\u9ED8", "\u522B\u5570\u55E6", "\u522B\u7528\u611F\u53F9\u53F7", "\u591A\u7ED9\u65B9\u6848\u5C11\u8BB2\u9053\u7406"
        }));
        proactivenessLevels = CollectionsKt.listOf((new String[]{
            "\u4E0D\u8981\u4E3B\u52A8", "\u6709\u4E8B\u624D\u627E\u6211", "\u6BCF\u5929\u4E00\u6B21", "\u968F\u65F6\u90FD\u53EF\u4EE5"
        }));
        companionRoles = CollectionsKt.listOf((new String[]{
            "\u65E5\u5E38\u966A\u4F34", "\u5DE5\u4F5C\u52A9\u624B", "\u5B66\u4E60\u8F85\u5BFC", "\u751F\u6D3B\u7BA1\u5BB6", "\u521B\u610F\u4F19\u4F34", "\u5065\u5EB7\u7BA1\u7406"
        }));
        relationshipTypes = CollectionsKt.listOf((new String[]{
            "\u50CF\u670B\u53CB", "\u50CF\u52A9\u7406", "\u50CF\u5BB6\u4EBA", "\u50CF\u642D\u6863"
        }));
        // The shared string with sleepTypes means a stored value alone does not tell which of the
        // two lists it came from.
        habitTags = CollectionsKt.listOf((new String[]{
            "\u4F5C\u606F\u89C4\u5F8B", "\u996E\u98DF\u53E3\u5473", "\u5DE5\u4F5C\u8282\u594F", "\u6C9F\u901A\u98CE\u683C", "\u5065\u5EB7\u72B6\u6001", "\u5174\u8DA3\u7231\u597D", "\u793E\u4EA4\u5173\u7CFB", "\u6D88\u8D39\u4E60\u60EF"
        }));
        verbosityLevels = CollectionsKt.listOf((new String[]{
            "\u7CBE\u7B80", "\u6807\u51C6", "\u8BE6\u5C3D"
        }));
        // Both skins follow one pattern: the first argument is "platform:" followed by the fourth
        // argument, as in "platform:companion" and "companion". Nothing here rejects a new entry
        // that breaks this pattern.
        platforms = CollectionsKt.listOf((new PlatformSkin[] {
            new PlatformSkin("platform:companion", "\u673A\u7532\u5916\u89C2", "AI \u4F34\u4FA3\u76AE\u80A4\uFF1A\u673A\u7532 / \u88C5\u7532\u98CE\u683C\u7ACB\u7ED8", "companion", "armor"), 
            new PlatformSkin("platform:airi_companion", "2D \u6570\u5B57\u4EBA", "AIRI \u6570\u5B57\u4EBA\uFF1ALive2D \u5F62\u8C61\uFF0C\u4F1A\u505A\u52A8\u4F5C\u548C\u53E3\u578B", "airi_companion", "live2d")
        }));
    }
}
