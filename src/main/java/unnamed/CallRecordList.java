/*
 * Singleton list screen of call history records. getInstance creates it lazily, deleteItem removes
 * a record from both store and list, and selecting a record passes its name to the MoTalk screen
 * as the phone number.
 */
package unnamed;

import morange.component.motalk.I;

public final class CallRecordList extends ItemListScreen {
    public static CallRecordList instance;

    private CallRecordList() {
        super(Lang.translate("Call History"), 1);
        instance = this;
        this.newItemCmd = null;
    }

    public static synchronized CallRecordList getInstance() {
        // The constructor assigns instance itself, so the result of new is not kept.
        if (instance == null)
            new CallRecordList();
        return instance;
    }

    public final BaseItem createItem(int id) {
        return new CallRecord(id);
    }

    public final String getHelpText() {
        return I.getTitle();
    }

    public final void deleteItem(BaseItem item, boolean removed) {
        if (item instanceof CallRecord) {
            removeFromStore((CallRecord) item);
            removeItem(item);
        }
    }

    public final void onItemSelected(BaseItem item) {
        if (item instanceof CallRecord)
            MoTalkScreen.getInstance().setPhoneNumber(((CallRecord) item).name);
    }
}
