package unnamed;

public interface DialogCallback {

	public void showMessage(String title, String text, int displayTime, boolean setTitlebar);

	public boolean onConfirm(boolean state);

}
