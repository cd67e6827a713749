/*
 * Builds and submits a new-user registration form whose layout depends on application properties.
 * When "RegOps" is set, the screen is in operator mode: the user picks an operator, and
 * registration is an SMS built from that operator's code template. Otherwise it is in server mode:
 * a username, password and mobile number are posted over HTTP. validateAndSubmit checks the input,
 * copies it into the public fields, closes the form and starts run on a new thread. run waits
 * until the navigator is current and then registers in the chosen mode. Operator mode sends the
 * SMS and reports the result. Server mode gets a URL from the server, posts the form, parses the
 * reply, and then shows the login form or reopens this screen.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/**
 * Screen that provides registration feature for new users.
 */
public final class RegistrationScreen extends SmartView implements Runnable
{
    /*
     * Private members.
     */
    private MORANGE midlet;
    private Command registerCommand;
    private Command termsCommand;
    private TextItem usernameField;
    private TextItem passwordField;
    private TextItem mobileField;
    private TextItem referralField;
    private OptionList connectionTypeChoice;
    private OptionList operatorChoice;
    private PlainTextItem statusItem;
    private CheckBoxItem termsCheckBox;
    private PlainTextItem hintItem;

    /*
     * Public members.
     */
    public String[] operatorNames;
    /**
     * Parallel arrays split from semicolon-separated properties and indexed by
     * operatorChoice.selectedIndex. Codes and unsubscribe texts fall back to index 0 when the
     * index is past their end; numbers and help numbers are indexed directly.
     */
    public String[] operatorNumbers;
    public String[] operatorCodes;
    public String[] operatorUnsubscribeTexts;
    public String[] operatorHelpNumbers;
    public String termsUrl;
    public String proxy;
    /**
     * Set by validateAndSubmit and read by run on the background thread; run may replace email and
     * registerPassword with values from the server reply.
     */
    public String email;
    public String registerPassword;
    public String mobile;
    public String referralCode;

    /**
     * Creates a register screen with optional default user name.
     * 
     * @param defaultUserName the user name
     * @param defaultPassword the default password
     * @param defaultMobile the default mobile number
     */
    public RegistrationScreen(String defaultUserName, String defaultPassword, String defaultMobile)
    {
        // Initialize
        super(Lang.translate("Account Registration"), null, false);
        midlet = MORANGE.instance;
        registerCommand = new Command(Lang.translate("Register"), Command.SCREEN, okCommand.getPriority());
        // A non-empty "RegOps" property turns on operator mode.
        String operators = midlet.getAppProperty("RegOps");
        if (!StringUtil.isEmpty(operators))
        {
            operatorNames = StringUtil.split(operators, ";");
            operatorNumbers = StringUtil.split(midlet.getAppProperty("RegOpNos"), ";");
            operatorCodes = StringUtil.split(midlet.getAppProperty("RegOpOps"), ";");
            operatorUnsubscribeTexts = StringUtil.split(midlet.getAppProperty("RegOpUnOps"), ";");
            operatorHelpNumbers = StringUtil.split(midlet.getAppProperty("RegOpHlpNos"), ";");
            operatorChoice = new OptionList(this, Lang.translate("Select an operator"), operatorNames, null, -1);
        }
        termsUrl = midlet.getAppProperty("RegTermFile");
        if (!StringUtil.isEmpty(termsUrl))
        {
            // The Terms command's priority value is two above the register command's.
            termsCommand = new Command(Lang.translate("Terms"), Command.SCREEN, registerCommand.getPriority() + 2);
            termsCheckBox = new CheckBoxItem(this, Lang.translate("I agree with the Terms."), false);
        }

        // Get max title width
        int titleWidth = font.stringWidth(Lang.translate("Referral"));
        titleWidth = Math.max(titleWidth, font.stringWidth(Lang.translate("Mobile")));
        titleWidth = Math.max(titleWidth, font.stringWidth(Lang.translate("Username")));
        titleWidth = Math.max(titleWidth, font.stringWidth(Lang.translate("Password")));

        // Add fields
        String mobileNumber = StringUtil.replace(defaultMobile, "%2B", "+");
        String userName = defaultUserName;
        // Strips the default email domain and then midlet.domain, so the field shows the bare
        // name; MORANGE.addDomain adds a domain back when the form is submitted.
        userName = StringUtil.removeSuffix(userName, Lang.defaultEmailDomain);
        if (!StringUtil.isEmpty(midlet.domain))
        {
            userName = StringUtil.removeSuffix(userName, midlet.domain);
        }
        usernameField = new TextItem(this, Lang.translate("Username"), null, userName, 32, TextField.EMAILADDR
            | TextField.NON_PREDICTIVE, true, titleWidth);
        passwordField = new TextItem(this, Lang.translate("Password"), null, defaultPassword, 16, TextField.ANY
            | TextField.PASSWORD | TextField.NON_PREDICTIVE, true, titleWidth);
        // An empty mobile field starts as "+", because validation requires a leading plus sign.
        mobileField = new TextItem(this, Lang.translate("Mobile"), null, StringUtil.isEmpty(mobileNumber) ? "+"
            : mobileNumber, 120, TextField.PHONENUMBER | TextField.NON_PREDICTIVE, true, titleWidth);
        // The referral field exists only when the property is exactly "1"; when the property is
        // missing, the default "0" is used.
        if (midlet.getPropertyOr("RegSupportReferral", "0").equals("1"))
        {
            referralField = new TextItem(this, Lang.translate("Referral"), null, "", 32, TextField.EMAILADDR
                | TextField.NON_PREDICTIVE, true, titleWidth);
        }

        // Add submit button
        connectionTypeChoice = Communicator.createConnectionTypeMenu(this);

        // Add items
        if (operatorChoice != null)
        {
            addItem(operatorChoice);
        }
        addItem(usernameField);
        if (!StringUtil.isEmpty(midlet.domain) && midlet.showPtr)
        {
            // Indents the domain under the field values: 2 plus titleWidth divided by the width of
            // a space. For example, a titleWidth of 60 and a space width of 4 give 17 spaces.
            hintItem = addSimpleEntry(StringUtil.repeat(' ', 2 + titleWidth / font.charWidth(' ')) + midlet.domain);
        }
        addItem(passwordField);
        if (referralField != null)
        {
            addItem(referralField);
        }
        // Server mode shows the mobile field and the connection-type menu; operator mode gets
        // statusItem instead, which showUnsubscribeHint writes to.
        if (operatorChoice == null)
        {
            addItem(mobileField);
        }
        if (!StringUtil.isEmpty(termsUrl))
        {
            addItem(termsCheckBox);
        }
        addHeaderItem();
        if (operatorChoice == null)
        {
            addItem(connectionTypeChoice);
        }
        else
        {
            statusItem = addSimpleEntry(" ");
        }
        startPreparing();

        // Trigger update on fields
        onItemFocused(operatorChoice);
    }

    /**
     * Shows the operator's unsubscribe hint.
     */
    private void showUnsubscribeHint()
    {
        if (operatorChoice == null)
        {
            return;
        }
        int selectedIndex = operatorChoice.selectedIndex;
        String user = usernameField.value;
        if (selectedIndex < 0 || operatorUnsubscribeTexts == null || operatorUnsubscribeTexts.length == 0)
        {
            return;
        }
        // An index past the end of the text array uses the first entry; for example, with 3 texts
        // and index 4, text 0 is used.
        String text = operatorUnsubscribeTexts[selectedIndex >= operatorUnsubscribeTexts.length ? 0 : selectedIndex];
        // If the template needs %USER% and no username has been typed yet, the status text is left
        // unchanged.
        if (text.indexOf("%USER%") >= 0 && StringUtil.isEmpty(user))
        {
            // Login name still empty
            return;
        }
        else
        {
            text = StringUtil.replace(text, "%USER%", MORANGE.addDomain(user));
        }
        String phone = operatorNumbers[selectedIndex];
        statusItem.setDisplayText(Lang.translate("To unsubscribe from this service") + ", " + Lang.translate("Please send SMS")
            + " \"" + text + "\" " + Lang.translate("to") + " " + phone + ".");
        try
        {
            // Pauses 200 ms before calling startPreparing; an interruption is ignored.
            Thread.sleep(200);
        }
        catch (Exception ex)
        {
            // Ignore
        }
        startPreparing();
    }

    /**
     * Shows/hides fields related to selected operator.
     */
    private void updateFieldVisibility()
    {
        if (operatorChoice == null)
        {
            return;
        }
        String template = getSelectedOperatorCode();
        // Shows each field only if the template contains its placeholder: %USER% for the username
        // and domain hint, %PASS% for the password, %REF% for the referral. With no operator
        // selected the template is "", so all of them are hidden.
        boolean show = template.indexOf("%USER%") >= 0;
        usernameField.setVisible(show);
        if (hintItem != null)
        {
            hintItem.setVisible(show);
        }
        passwordField.setVisible(template.indexOf("%PASS%") >= 0);
        if (referralField != null)
        {
            referralField.setVisible(template.indexOf("%REF%") >= 0);
        }
    }

    // Override callback hook
    public final void onItemFocused(Widget item)
    {
        if (item == operatorChoice || item == usernameField)
        {
            showUnsubscribeHint();
            updateFieldVisibility();
        }
    }

    /**
     * Sanity checks users input data, starts submission if it makes sense.
     * 
     * @return true if the input was accepted and the submission started
     */
    private boolean validateAndSubmit()
    {
        boolean isOperatorRegistration = operatorChoice != null;
        // The username and mobile number are lowercased before checking; the mobile field is read
        // even in operator mode, where it is never added to the form.
        String user = usernameField.value.toLowerCase();
        String pass = passwordField.value;
        String mobile = mobileField.value.toLowerCase();
        String ref = referralField == null ? "" : referralField.value;
        String error = null;
        String operatorTemplate = getSelectedOperatorCode();
        // Server mode always needs a username and password; operator mode needs each one only if
        // the template contains its placeholder.
        boolean userNeeded = !isOperatorRegistration || operatorTemplate.indexOf("%USER%") >= 0;
        boolean passNeeded = !isOperatorRegistration || operatorTemplate.indexOf("%PASS%") >= 0;

        if ((userNeeded && StringUtil.isEmpty(user)) || (passNeeded && StringUtil.isEmpty(pass)))
        {
            error = Lang.translate("Please input username and password.");
        }
        else if (!isOperatorRegistration && (StringUtil.isEmpty(mobile) || mobile.indexOf('+') != 0 || mobile.length() < 4))
        {
            error = Lang.translate("Please input mobile number with calling code.");
        }
        else if (userNeeded && !StringUtil.isLetterOrDigit(user.charAt(0)))
        {
            error = Lang.translate("Username must start with a letter or digit.");
        }
        else if (userNeeded && user.length() < 2)
        {
            error = Lang.translate("Username must contain at least 2 characters.");
        }
        else if (userNeeded)
        {
            // Checks the lowercased username character by character, allowing only StringUtil
            // letters or digits, '.' and '_'; the first bad character ends the loop.
            for (int i = 0; i < user.length(); i++)
            {
                char c = user.charAt(i);
                if (!StringUtil.isLetterOrDigit(c) && c != '.' && c != '_')
                {
                    error = Lang.translate("Username must only contain \"a-z\", \"0-9\", \"_\", or \".\".");
                    break;
                }
            }
        }

        // Operator selection is checked only when no earlier error was found, so one error is
        // reported at a time.
        if (operatorChoice != null && StringUtil.isEmpty(error) && operatorChoice.selectedIndex < 0)
        {
            error = Lang.translate("Please select an operator.");
        }

        if (StringUtil.isEmpty(error) && !StringUtil.isEmpty(termsUrl))
        {
            if (!termsCheckBox.checked)
            {
                error = Lang.translate("You need to agree with the Terms to proceed.");
            }
        }

        if (!StringUtil.isEmpty(error))
        {
            // The first error is shown in a "Reminder" menu, and nothing is submitted.
            addMenu(Lang.translate("Reminder"), error, 1);
            return false;
        }

        String address = MORANGE.addDomain(user);
        // The menu and the form are closed before the thread starts; run waits for the navigator
        // to become current as a result.
        midlet.navigator.dismissMenu();
        closeForm();
        if (!isOperatorRegistration)
        {
            proxy = midlet.networkManager.getProxyFor(connectionTypeChoice);
            // Stores the mobile number with "+" encoded, for example "+4912" becomes "%2B4912".
            this.mobile = StringUtil.replace(mobile, "+", "%2B");
        }
        email = address.toLowerCase();
        registerPassword = pass;
        // The referral code falls back to "EMPTY" through StringUtil.orDefault.
        referralCode = StringUtil.orDefault(ref, "EMPTY");
        new Thread(this).start();
        return true;
    }

    // Override callback method
    public final void goBack()
    {
        // Unlike closeForm, this resumes the navigator after leaving the screen; run uses it at
        // the end of the operator path.
        super.goBack();
        midlet.navigator.resume();
    }

    /**
     * Goes back without refreshing the navigator.
     */
    private void closeForm()
    {
        super.goBack();
    }

    // Override helper method
    public final String getHelpText()
    {
        return title;
    }

    // Override callback method
    public final void populateCommands(Vector targetList)
    {
        addCommandSorted(targetList, registerCommand);
        addCommandSorted(targetList, termsCommand);
    }

    // Override callback method
    public final boolean handleCommand(Command cmd)
    {
        if (cmd == registerCommand)
        {
            validateAndSubmit();
            return true;
        }
        else if (cmd == termsCommand)
        {
            // Opens the terms text loaded from the RegTermFile URL.
            new ResourceTextScreen(Lang.translate("Terms"), null).loadResource(termsUrl);
            return true;
        }
        return false;
    }

    /**
     * Helper method to get the current selected operator's code template.
     * 
     * @return string the selected operator's code template.
     */
    private String getSelectedOperatorCode()
    {
        if (operatorChoice != null)
        {
            int selectedIndex = operatorChoice.selectedIndex;
            if (selectedIndex >= 0)
            {
                // An index past the end of operatorCodes falls back to the first code. Callers get
                // "" when there is no operator mode or no selection, and they search that with
                // indexOf.
                if (selectedIndex >= operatorCodes.length)
                {
                    selectedIndex = 0;
                }
                return operatorCodes[selectedIndex];
            }
        }
        return "";
    }

    // Override callback method
    public final void run()
    {
        // Wait until current before showing
        while (!midlet.navigator.isCurrent())
        {
            try
            {
                Thread.sleep(500);
            }
            catch (Exception ex)
            {
                // Ignore
            }
        }

        canvas.currentScreen.dismissMenu();

        // Show progress
        midlet.navigator.showProgress(Lang.translate("Registering"));

        if (operatorChoice != null)
        {
            // Register with operator
            String code = getSelectedOperatorCode();
            // Fills the placeholders with the full lowercased address and the password; %REF% is
            // filled only when the referral field exists.
            code = StringUtil.replace(code, "%USER%", email);
            code = StringUtil.replace(code, "%PASS%", registerPassword);
            if (referralField != null)
            {
                code = StringUtil.replace(code, "%REF%", referralCode);
            }
            int selectedIndex = operatorChoice.selectedIndex;
            String phone = operatorNumbers[selectedIndex];
            MainMenuScreen mainMenuScreen = midlet.navigator;
            StringBuffer buf = null;
            // If the sender reports success, the message adds the help number unless it is empty
            // or "-". Otherwise the user is told to send the code by hand.
            if (SmsSupport.createSender().send(phone, code))
            {
                buf = new StringBuffer().append(Lang.translate("Thank you. You will receive a confirmation SMS shortly."));
                if (!StringUtil.isEmpty(operatorHelpNumbers[selectedIndex])
                    && !operatorHelpNumbers[selectedIndex].equals("-"))
                {
                    buf.append(" ").append(Lang.translate("For help, please call")).append(" ").append(
                        operatorHelpNumbers[selectedIndex]).append(".");
                }
            }
            else
            {
                buf = new StringBuffer().append(Lang.translate("Please send SMS")).append(" \"").append(code).append(
                    "\" ").append(Lang.translate("to")).append(" ").append(phone);
            }
            IoUtil.showInfo(mainMenuScreen, buf.toString(), true);
            goBack();
            return;
        }

        String action = "reg";
        try
        {
            // Get the registration URL from the server
            String host = midlet.getAppProperty("SERVER") + ":8080";
            String url = StringUtil.decode(HttpClient.requestWithRetry(proxy, host, "/register", "GET", null, null, null));
            StringBuffer post = new StringBuffer();
            post.append("a=").append(action).append("&");
            post.append("l=").append(StringUtil.language).append("&");
            post.append("e=").append(email).append("&");
            // Escapes '%' first so the later escapes are not escaped again: "a&b+%" becomes
            // "a%26b%2B%25". The email is appended as is, and the mobile number already carries
            // "%2B".
            post.append("p=").append(StringUtil.replace(StringUtil.replace(StringUtil.replace(registerPassword, "%", "%25"), "&", "%26"), "+", "%2B")).append("&");
            post.append("ae=").append("dummy@dummy").append("&");
            post.append("m=").append(mobile);
            String str = StringUtil.decode(HttpClient.requestBytes
                (proxy, url, "POST", null, StringUtil.encode(post.toString()), null));

            // Extract result
            DelimitedTokenizer st = new DelimitedTokenizer(str, "\r\n");
            // Stays -1 when no "r=" line arrives, which leads to the default branch; a non-numeric
            // code throws and is handled by the catch below.
            int errno = -1;
            while (st.hasMoreElements())
            {
                String token = st.nextToken();
                if (token.startsWith("r="))
                {
                    errno = Integer.parseInt(token.substring(2));
                }
                else if (token.startsWith("e="))
                {
                    email = token.substring(2);
                }
                else if (token.startsWith("p="))
                {
                    registerPassword = token.substring(2);
                }
            }
            switch (errno)
            {
            // Success stores the credentials on the midlet, saves the password under "PASSWORD_"
            // plus the email, and opens the login form.
            case 0:
                MORANGE.instance.userName = email;
                MORANGE.instance.password = registerPassword;
                IoUtil.showInfo(midlet.navigator, Lang.translate("Registration succeeded!"), true, 0);
                ConfigStore.saveConfig("PASSWORD_" + email, registerPassword);
                MORANGE.showLoginForm(email, registerPassword);
                break;
            // Reopens the form with the entered values; the mobile number still holds "%2B", which
            // the constructor turns back into "+".
            case 1:
                IoUtil.showInfo(midlet.navigator, Lang.translate("Username already exists. Please try another one."),
                    true);
                MORANGE.showRegistrationScreen(email, registerPassword, mobile);
                break;
            default:
                IoUtil.showInfo(midlet.navigator, Lang.translate("Registration failed.") + " "
                    + Lang.translate("Please try again later."), true);
                midlet.navigator.resume();
            }
        }
        catch (Exception ex)
        {
            // Any failure is logged, and the form is reopened with the values already entered.
            midlet.log.logException(ex);
            IoUtil.showInfo(midlet.navigator, Lang.translate("Unable to connect to server.") + " "
                + Lang.translate("Please check network connection."), true);
            MORANGE.showRegistrationScreen(email, registerPassword, mobile);
        }
    }
}
