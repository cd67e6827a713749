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
            load(emailIcon, "/contact/email.png");
            load(mobileIcon, "/contact/mobile.png");
            load(smsIcon, "/contact/sms.png");
            load(officeIcon, "/contact/office.png");
            load(homeIcon, "/contact/home.png");
            load(unapprovedIcon, "/contact/unapproved.png");
            load(pendingIcon, "/contact/pending.png");
            load(maleIcon, "/contact/male.png");
            load(femaleIcon, "/contact/female.png");
            load(birthdayIcon, "/contact/birthday.png");
            load(selfIntroIcon, "/contact/selfintro.png");

            load(appIcon, "/contact/_icon.png");
            load(indicatorIcon, "/contact/_ind.png");
        } catch (Exception ioe) {
        }
    }
}
