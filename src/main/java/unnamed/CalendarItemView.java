package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public interface CalendarItemView {
   boolean isSelectable();

   Image getIcon2();

   String getTitle2();

   void show();

   void onItemAction(TextRow item);

   void refreshItems();

   void setItems(Vector items);

   boolean hasNextAppointment();

   boolean isReminderDue();

   boolean isEditable();

   void showMessage(String message);

   void onShow();

   void onPause();

   void onHide();
}
