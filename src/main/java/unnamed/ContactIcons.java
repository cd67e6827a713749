/*
 * Loads the contact icon images when the class is first used. Each public field is a plain Object
 * key that register pairs with an image resource path.
 */
package unnamed;

public final class ContactIcons extends Images {

    public static Object emailIcon = new Object();
    public static Object mobileIcon = new Object();
    public static Object smsIcon = new Object();
    public static Object officeIcon = new Object();
    public static Object homeIcon = new Object();
    public static Object unapprovedIcon = new Object();
    public static Object maleIcon = new Object();
    public static Object femaleIcon = new Object();
    public static Object birthdayIcon = new Object();
    public static Object pendingIcon = new Object();
    public static Object selfIntroIcon = new Object();
    public static Object appIcon = new Object();
    public static Object indicatorIcon = new Object();

    static {
        try {
            register(emailIcon, "/contact/email.png");
            register(mobileIcon, "/contact/mobile.png");
            register(smsIcon, "/contact/sms.png");
            register(officeIcon, "/contact/office.png");
            register(homeIcon, "/contact/home.png");
            register(unapprovedIcon, "/contact/unapproved.png");
            register(pendingIcon, "/contact/pending.png");
            register(maleIcon, "/contact/male.png");
            register(femaleIcon, "/contact/female.png");
            register(birthdayIcon, "/contact/birthday.png");
            register(selfIntroIcon, "/contact/selfintro.png");

            register(appIcon, "/contact/_icon.png");
            register(indicatorIcon, "/contact/_ind.png");
        } catch (Exception ioe) {
        }
    }
}
