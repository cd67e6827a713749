/*
 * Stands in for the JSR-75 PIM API (javax.microedition.pim), which no registry serves:
 * one contact of the plain phone book behind PIM.getInstance().
 */
package javax.microedition.pim;

import java.util.Vector;

final class PhoneBookEntry implements Contact {
    private String name;
    private String email;
    private Vector numbers = new Vector(); // String number, Integer attributes

    /** fields: name, mobile, email, office, home */
    PhoneBookEntry(String[] fields) {
        name = fields[0];
        email = fields[2];
        addNumber(fields[1], ATTR_MOBILE);
        addNumber(fields[3], ATTR_WORK);
        addNumber(fields[4], ATTR_HOME);
    }

    private void addNumber(String number, int attributes) {
        if (number.length() > 0) {
            numbers.addElement(new Object[] { number, new Integer(attributes) });
        }
    }

    public int countValues(int field) {
        switch (field) {
        case FORMATTED_NAME:
            return name.length() > 0 ? 1 : 0;
        case EMAIL:
            return email.length() > 0 ? 1 : 0;
        case TEL:
            return numbers.size();
        }
        throw new IllegalArgumentException("Unsupported field: " + field);
    }

    public String getString(int field, int index) {
        if (index < 0 || index >= countValues(field)) {
            throw new IndexOutOfBoundsException("No value " + index + " in field " + field);
        }
        switch (field) {
        case FORMATTED_NAME:
            return name;
        case EMAIL:
            return email;
        }
        return (String) ((Object[]) numbers.elementAt(index))[0];
    }

    /**
     * Every field throws here, whereas in JSR-75 Contact, string-array fields such as NAME and
     * ADDR return their values.
     */
    public String[] getStringArray(int field, int index) {
        throw new IllegalArgumentException("Unsupported field: " + field);
    }

    public int getAttributes(int field, int index) {
        if (field != TEL) {
            return 0;
        }
        return ((Integer) ((Object[]) numbers.elementAt(index))[1]).intValue();
    }
}
