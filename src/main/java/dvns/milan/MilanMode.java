package dvns.milan;

/**
 * The modes the program can be started in with mode=. The mode name goes into the window title
 * and the lock file name; the default mode has an empty name, so it adds nothing to the title.
 */
public enum MilanMode
{
    /**
     * The empty name means a blank mode= also matches NORMAL by name, not only by default.
     */
    NORMAL(""),
    TRAINING("Training"),
    DEVELOPMENT("Development");

    private String _modeName;

    MilanMode (String modeName)
    {
        _modeName = modeName;
    }

    public String getModeName ()
    {
        return _modeName;
    }

    /**
     * Finds the mode with the given name, ignoring case. A missing or unknown name gives NORMAL.
     */
    public static MilanMode find (String name)
    {
        if (name != null) {
            for (MilanMode mode : values ()) {
                // Input is trimmed and case is ignored, so " training " gives TRAINING.
                if (mode.getModeName ().equalsIgnoreCase (name.trim ())) return mode;
            }
        }
        return NORMAL;
    }
}
