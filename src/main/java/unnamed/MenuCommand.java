package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Simple implementation of menu based commands
 */
public final class MenuCommand extends Command
{
    /**
     * Standard cancel command
     */
    public static final MenuCommand cancelCommand
    = new MenuCommand(4, Lang.translate("Cancel"),
      Command.SCREEN, 10000, null);

    /**
     * The original label for the command
     */
    public String label;

    /**
     * Optional data to associate with this command
     */
    public Object data = null;

    /**
     * Type of menu command it is, used to set icon
     */
    public int kind = 0;

    /**
     * Constructor
     * @param kind type of menu this command will belong to
     * @param label the label of the command
     * @param type the command type
     * @param priority command priority
     * @param data optional data for this command
     */
    public MenuCommand(int kind, String label,
      int type, int priority, Object data)
    {
        // The label is also kept in a public field, and getLabel returns that field.
        super(label, type, priority);
        this.label = label;
        this.kind = kind;
        this.data = data;
    }

    /**
     * Get the label of this command
     * @return the label of this command
     */
    public final String getLabel()
    {
        return label;
    }

    /**
     * Get the icon of this command
     * @return the icon of this command
     */
    public final Image getIcon()
    {
        // Kinds 1, 2 and 7 share the primary icon, and 3 to 5 share the secondary icon.
        // cancelCommand is kind 4. Any other kind, including the default 0, gets the default icon.
        switch(kind)
        {
        case 1:
        case 2:
        case 7:
            return Images.get(Images.primaryIcon);

        case 3:
        case 4:
        case 5:
            return Images.get(Images.secondaryIcon);
        }
        return Images.defaultIcon;
    }

    /**
     * Inspects and tells whether this is a dash command
     * @param command the command to inspect
     * @return true if the specified command is a dash, otherwise false
     */
    public static boolean isDashCommand(Command command)
    {
        // Works on any Command, not only MenuCommand, and returns false for null. A label of
        // exactly "-" marks a separator entry.
        return command != null && "-".equals(command.getLabel());
    }
}
