/*
 * A friend search screen whose defaults come from the user's own profile. The constructor creates
 * the widgets, adds an indented entry with the display name and a header, then the six inputs, and
 * finally rebuilds the command items. The Search command copies every input into the shared
 * SearchResultsPage.searchState and opens the results page. It first requires being online, and
 * any exception while filling the criteria is logged and makes submitSearch return false.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import morange.component.contact.I;

public final class FriendSearchForm extends SmartView
{
  /**
   * After a search this is the same object as SearchResultsPage.searchState, so a change through
   * either reference shows in both.
   */
  public FriendSearchCriteria criteria;
  private CheckBoxItem onlineOnly;
  private CheckBoxItem withPicture;
  private OptionList genderChoice;
  private OptionList locationChoice;
  private TextItem nicknameField;
  private TextItem ageField;
  private Command searchCommand = new Command(Lang.translate("Search"), Command.SCREEN, 0);

  public FriendSearchForm() {
    super(Lang.translate("Search for friends"), Images.get(Images.searchIcon), false);
    this.onlineOnly = new CheckBoxItem(this, Lang.translate("Online users only"), false);
    this.withPicture = new CheckBoxItem(this, Lang.translate("With picture"), false);

    FriendsScreen friendsScreen = FriendsScreen.getInstance();
    int genderIndex;
    String[] genderLabels = { Lang.translate("Any"), 
      Lang.translate("Female"), Lang.translate("Male") };
    Image[] genderIcons = { Images.get(Images.anyGenderIcon), Images.get(ContactIcons.femaleIcon), 
      Images.get(ContactIcons.maleIcon) };
    Friend sourceRecord = friendsScreen.ownProfile;
    // preselect "Female" when the current record's gender byte is 2
    switch (sourceRecord == null ? 0 : sourceRecord.getByte((byte) 2)) {
    case 2:
      genderIndex = 1;
      break;
    default:
      genderIndex = 0;
    }

    // The selected index is later used as the gender code in the criteria, so the order of the
    // labels must match those codes.
    this.genderChoice = new OptionList(this, Lang.translate("Gender"), genderLabels, genderIcons, genderIndex);

    // The default location is the index of the profile's string 6 region, or 0 without a profile.
    this.locationChoice = new OptionList(this, Lang.translate("Location"), RegionCodes.getRegionLabels(), null, sourceRecord == null ? 
      0 : 
      RegionCodes.indexOfRegion(sourceRecord.getString((byte) 6)));

    this.nicknameField = new TextItem(this, Lang.translate("Nickname"), null, "", 100, 0, false, -1);

    // The starting text "14-100" gives a minimum age of 14 and a maximum of 100 if left unchanged.
    this.ageField = new TextItem(this, Lang.translate("Age"), null, "14-100", 100, 0, false, -1);

    super.addIndentedEntry(MORANGE.instance.getDisplayName(), 23);
    super.addHeaderItem();
    addItem(this.onlineOnly);
    addItem(this.withPicture);
    addItem(this.genderChoice);
    addItem(this.locationChoice);
    addItem(this.nicknameField);
    addItem(this.ageField);
    rebuildCommandItems();
  }

  private boolean submitSearch() {
    try {
      if (!requireOnline())
        return false;
      this.criteria = SearchResultsPage.searchState;
      // reset runs before any field is set, so a field not assigned below, such as maxAge when no
      // upper bound is typed, keeps the value reset gives it.
      this.criteria.reset();
      this.criteria.withPicture = this.withPicture.checked;
      this.criteria.onlineOnly = this.onlineOnly.checked;
      this.criteria.nickname = this.nicknameField.value;
      this.criteria.gender = ((byte)this.genderChoice.selectedIndex);
      this.criteria.regionCode = RegionCodes.getRegionCode(this.locationChoice.selectedIndex);

      // age is entered as "min-max"; the upper bound is optional
      DelimitedTokenizer st = new DelimitedTokenizer(this.ageField.value, "-");
      try {
        // Example: "18-30" gives 18 and 30, "25" sets only minAge, and text that does not parse
        // sets both ages to -1.
        this.criteria.minAge = ((byte)Integer.parseInt(st.nextToken()));
        if (st.hasMoreTokens())
          this.criteria.maxAge = ((byte)Integer.parseInt(st.nextToken()));
      }
      catch (Exception ex) {
        this.criteria.minAge = -1;
        this.criteria.maxAge = -1;
      }

      // Reached only once all criteria are filled in.
      SearchResultsPage.showAndSearch();
      return true;
    } catch (Exception ex) {
      MORANGE.instance.log.logLine("FormSearch.onOK: " + ex);
    }return false;
  }

  public final String getHelpText()
  {
    return I.getTitle();
  }

  public final void populateCommands(Vector commands)
  {
    BaseScreen.addCommandSorted(commands, this.searchCommand);
  }

  public final boolean handleCommand(Command command) {
    if (command == this.searchCommand) {
      submitSearch();
      return true;
    }
    return false;
  }
}
