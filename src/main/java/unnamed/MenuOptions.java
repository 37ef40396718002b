package unnamed;

/**
 * The three soft-key entries (left, centre, right) of a screen menu. Each entry is null or
 * {String label, Integer commandId or null, CommandEvent[] submenu or null, Object data or null}.
 */
public final class MenuOptions {
    private final Object[][] slots;

    public MenuOptions(Object[] left, Object[] center, Object[] right) {
        slots = new Object[][] { left, center, right };
    }

    /** Puts the entries into the soft-key bar; a slot without an entry is left as it is. */
    public final void applyTo(CommandMap softKeys) {
        for (int i = 0; i < 3; i++) {
            Object[] entry = slots[i];
            if (entry != null) {
                Integer command = (Integer) entry[1];
                softKeys.set(i, (String) entry[0], command == null ? -1 : command.intValue(),
                        (CommandEvent[]) entry[2], entry[3]);
            }
        }
    }

    public final boolean hasCenterCommand() {
        return slots[1] != null && slots[1][1] != null;
    }

    /** Puts only the centre entry into the soft-key bar; false if there is none. */
    public final boolean applyCenter(CommandMap softKeys) {
        Object[] entry = slots[1];
        if (entry == null) {
            return false;
        }
        Integer command = (Integer) entry[1];
        softKeys.set(1, (String) entry[0], command == null ? -1 : command.intValue(),
                (CommandEvent[]) entry[2], entry[3]);
        return true;
    }
}
