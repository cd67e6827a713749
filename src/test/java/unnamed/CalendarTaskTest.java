/*
 * Drives the calendar and task screens of a logged-in client through their commands, form fields
 * and keys, and checks what the server's PIM sync service stores and pushes for the same account.
 * One login before all tests sets the static client, server and service, so every test shares one
 * client and one server store. Records made by one test stay around for later ones, and each test
 * uses its own subjects so lookups by subject find its records. The nested Install plays a second
 * session of the account: its login collects what the service pushes at login, and send() submits
 * a save or delete as that session. Saves and pushes arrive asynchronously, so most checks poll
 * with a timeout instead of asserting at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;
import standin.Packet;
import standin.PimSyncService;
import standin.Server;
import standin.Session;
import standin.Wire;

/** Calendar and Tasks: their use through the real screens, and their sync through the stand-in's service 17. */
public class CalendarTaskTest {
    /**
     * The account every test works as; each Install looks up this same user, so the service treats
     * it as another install of the account.
     */
    static final String USER = "carol@mail.example";
    /**
     * Set once by login() and shared by every test, so screen state and stored records carry over
     * from test to test.
     */
    static MORANGE m;
    static Server server;
    static PimSyncService pim;

    /**
     * Runs once before all tests; the sync service is fetched from the server by its TYPE and
     * cast, so a server without that service fails here.
     */
    @BeforeClass
    public static void login() throws Exception {
        m = Harness.startLoggedIn(USER, "pw");
        server = Harness.server();
        pim = (PimSyncService) server.getService(PimSyncService.TYPE);
    }

    // ------------------------------------------------------------------ helpers

    /** Another install of USER played through the server API: what a login pushes to it, and what it sends. */
    static final class Install extends Session {
        /**
         * Every packet delivered to this session, parsed, in arrival order; send() returns this
         * same vector, so it grows across calls and is not just the latest reply.
         */
        final Vector got = new Vector();

        Install() {
            super(Harness.server, Harness.server.getUser(USER));
        }

        /**
         * Returning true reports the delivery as done; the packet is parsed and kept here instead
         * of going out anywhere.
         */
        protected boolean deliver(byte[] p) {
            got.addElement(Packet.parse(p));
            return true;
        }

        /**
         * Empty bodies, so kick and close from the service have no effect on this session.
         */
        protected void kick() {
        }

        protected void close() {
        }

        /** Logs in: the subjects of the pushed saves of a kind, and "-uid" for each pushed delete. */
        static Vector login(int kind) {
            // A fresh Install per call, so the vector holds only what this one login pushed.
            Install install = new Install();
            pim.loggedIn(install);
            Vector v = new Vector();
            for (int k = 0; k < install.got.size(); k++) {
                Packet p = (Packet) install.got.elementAt(k);
                // Skips packets whose kind is not the record kind minus 8, the same value send()
                // writes as its first byte.
                if (p.kind() != kind - 8) {
                    continue;
                }
                Vector recs = PimSyncService.records(p);
                for (int j = 0; j < recs.size(); j++) {
                    PimSyncService.Record r = (PimSyncService.Record) recs.elementAt(j);
                    // A save (op 1) yields the subject in text field 1; any other op yields "-"
                    // plus the uid, so a delete of uid x reads "-x".
                    v.addElement(PimSyncService.op(p) == 1 ? r.text(1) : "-" + r.uid);
                }
            }
            return v;
        }

        /** Sends one record (op 1 save, op 2 delete) as this install; returns the replies. */
        Vector send(int kind, int op, PimSyncService.Record r) throws Exception {
            // The body is the kind - 8 byte that login() filters on, a zero int, gz0 and the op
            // byte, then the record's own bytes.
            Wire.Writer w = new Wire.Writer().u8(kind - 8).i32(0).gz0().u8(op);
            r.write(w);
            // The packet goes straight to the service's handler as if it came in on this session;
            // any replies reach got through deliver().
            pim.handle(this, new Packet(PimSyncService.TYPE, 0, "", w.toByteArray()));
            return got;
        }
    }

    static byte[] secs(long ms) {
        return new Wire.Writer().i32((int) (ms / 1000L)).toByteArray();
    }

    static PimSyncService.Record stored(int kind, String subject) {
        // Lists the server's records of this kind for USER and returns the first whose text field
        // 1 equals the subject, or null when none does.
        Vector v = pim.store(kind).list(server, USER);
        for (int i = 0; i < v.size(); i++) {
            PimSyncService.Record r = (PimSyncService.Record) v.elementAt(i);
            if (subject.equals(r.text(1))) {
                return r;
            }
        }
        return null;
    }

    static BaseScreen current() {
        return BaseScreen.canvas.currentScreen;
    }

    /**
     * Polls up to 5 s for the shown screen to be an instance of c and fails the test if it never
     * is.
     */
    static BaseScreen waitScreen(final Class c) throws Exception {
        assertTrue("screen " + c.getName() + " shown", Harness.waitFor(5000, new Harness.Cond() {
            public boolean ok() {
                return c.isInstance(current());
            }
        }));
        return current();
    }

    /** Runs the command with this label, as the menu does. */
    static void command(BaseScreen b, String label) {
        // The first command whose label matches runs through commandAction with a null
        // displayable; a screen that is not a SmartView fails the cast, and a missing label fails
        // with the screen's title.
        SmartView s = (SmartView) b;
        Vector v = s.getCommands();
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            if (label.equals(c.getLabel())) {
                s.commandAction(c, null);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + s.title);
    }

    /** True when the commands the canvas gives the phone's own command menu hold one with this label. */
    static boolean canvasOffers(String label) throws Exception {
        // shownCommands is private to ScreenCanvas and read by reflection; it checks what the
        // canvas handed to the phone's menu, while hasCommand checks the screen's own list.
        java.lang.reflect.Field f = ScreenCanvas.class.getDeclaredField("shownCommands");
        f.setAccessible(true);
        Vector v = (Vector) f.get(BaseScreen.canvas);
        for (int i = 0; i < v.size(); i++) {
            if (label.equals(((Command) v.elementAt(i)).getLabel())) {
                return true;
            }
        }
        return false;
    }

    static boolean hasCommand(BaseScreen s, String label) {
        Vector v = s.getCommands();
        for (int i = 0; i < v.size(); i++) {
            if (label.equals(((Command) v.elementAt(i)).getLabel())) {
                return true;
            }
        }
        return false;
    }

    /** Answers the confirmation popup with Yes (MenuCommand kind 2). */
    static void confirm(BaseScreen b) throws Exception {
        SmartView s = (SmartView) b;
        // Waits up to 3 s for the popup titled Confirmation, then runs its first command of kind
        // 2.
        CommandPopup p = Harness.waitForMenu(s, "Confirmation", 3000);
        for (int i = 0; i < p.commands.size(); i++) {
            MenuCommand c = (MenuCommand) p.commands.elementAt(i);
            if (c.kind == 2) {
                s.commandAction(c, null);
                return;
            }
        }
        throw new AssertionError("no yes in the confirmation");
    }

    static Widget field(BaseScreen form, int i) {
        // Fields are taken by position; in the appointment form 0 is the subject, 1 the location,
        // 2 the start, 3 the end and 4 the notes.
        return (Widget) ((SmartView) form).widgets.elementAt(i);
    }

    static Appointment appointment(String subject) {
        CalendarScreen c = CalendarScreen.getInstance();
        // The scan holds the widgets lock so other code using the same lock cannot change the list
        // mid-loop; string 0 is the uid and string 1 the subject, as the uid checks below compare.
        synchronized (c.widgets) {
            for (int i = 0; i < c.widgets.size(); i++) {
                Appointment a = (Appointment) c.widgets.elementAt(i);
                if (subject.equals(a.getString((byte) 1))) {
                    return a;
                }
            }
        }
        return null;
    }

    static Task task(String subject) {
        TaskListPage t = TaskListPage.getInstance();
        // Same lookup as appointment(), over the task list.
        synchronized (t.widgets) {
            for (int i = 0; i < t.widgets.size(); i++) {
                Task k = (Task) t.widgets.elementAt(i);
                if (subject.equals(k.getString((byte) 1))) {
                    return k;
                }
            }
        }
        return null;
    }

    static void waitTrue(String what, Harness.Cond c) throws Exception {
        // 8 s, longer than the screen waits, since these conditions wait for a server round trip.
        assertTrue(what, Harness.waitFor(8000, c));
    }

    static void waitDay(final CalendarScreen c, final long day) throws Exception {
        waitTrue("day " + day, new Harness.Cond() {
            public boolean ok() {
                // searchQuery.id holds the start of the day shown; in Show all it is -1.
                return c.searchQuery.id == day;
            }
        });
    }

    /** Opens the calendar from the main menu carousel (Open on its item). */
    static CalendarScreen openCalendar() throws Exception {
        m.navigator.show();
        // Selects the calendar's item in the main menu carousel; key -5 then opens it.
        m.navigator.selectItem(m.navigator.components.indexOf(CalendarScreen.getInstance()));
        Harness.key(-5);
        final CalendarScreen c = (CalendarScreen) waitScreen(CalendarScreen.class);
        // The first wait's result is ignored; the second asserts the same condition with the title
        // and counts in its message. At least 11 rows means the hourly slots 08:00 to 18:00
        // inclusive.
        Harness.waitFor(3000, new Harness.Cond() {
            public boolean ok() {
                return c.title.startsWith("Today") && c.matchingItems.size() >= 11;
            }
        });
        waitTrue("day view of today: " + c.title + " " + c.matchingItems.size() + " " + c.widgets.size(), new Harness.Cond() {
            public boolean ok() {
                return c.title.startsWith("Today") && c.matchingItems.size() >= 11;
            }
        });
        return c;
    }

    /** Makes an appointment through New → form → Save. */
    static void newAppointment(CalendarScreen c, String subject, long start, long end) throws Exception {
        // Fields are filled by calling their accept and date callbacks directly, as their editors
        // would; callers then wait for the calendar or check that the form stays.
        command(c, "New");
        BaseScreen f = waitScreen(AppointmentForm.class);
        ((TextItem) field(f, 0)).accept(subject);
        ((TextItem) field(f, 1)).accept("Room 4");
        ((DateFieldItem) field(f, 2)).onDateSelected(start);
        ((DateFieldItem) field(f, 3)).onDateSelected(end);
        ((TextItem) field(f, 4)).accept("bring the card");
        command(f, "Save");
    }

    // ------------------------------------------------------------------ calendar

    @Test
    public void dayViewMovesByDayAndShowsAll() throws Exception {
        final CalendarScreen c = openCalendar();
        // 86400000 ms is one day, so today + 86400000L is tomorrow's start.
        long today = DateUtil.dayStart(System.currentTimeMillis());
        assertEquals("hourly slots 08-18", "08:00", ((Appointment) c.matchingItems.elementAt(0)).getTextAt(0).trim());
        // Today is not offered while today is shown.
        assertFalse(hasCommand(c, "Today"));

        Harness.key(-4); // right: next day
        waitDay(c, today + 86400000L);
        // The canvas updates the phone's menu later, so this polls for Today to appear once
        // another day is shown.
        assertTrue("the phone's command menu follows the day", Harness.waitFor(3000, new Harness.Cond() {
            public boolean ok() throws Exception {
                return canvasOffers("Today");
            }
        }));
        assertTrue(c.title.startsWith(DateUtil.formatDate(today + 86400000L)));
        // Today moves back at once: the id is asserted without a wait.
        command(c, "Today");
        assertEquals(today, c.searchQuery.id);
        Harness.key(-3); // left: the day before
        waitDay(c, today - 86400000L);

        // Change date puts a DatePickerForm on the display; OK with nothing changed keeps the day
        // before, compared through dayStart.
        command(c, "Change date"); // the date form, its Today and OK
        assertTrue(Harness.waitFor(3000, new Harness.Cond() {
            public boolean ok() {
                return m.display.getCurrent() instanceof DatePickerForm;
            }
        }));
        DatePickerForm d = (DatePickerForm) m.display.getCurrent();
        d.commandAction(DatePickerForm.okCommand, d);
        assertEquals(today - 86400000L, DateUtil.dayStart(c.searchQuery.id));

        // Show all lists every appointment with title All and id -1, and drops the unset hourly
        // slots; Day view then returns to today, not to the day shown before.
        command(c, "Show all");
        assertEquals("All", c.title);
        assertEquals(-1L, c.searchQuery.id);
        for (int i = 0; i < c.matchingItems.size(); i++) {
            assertFalse("no empty slots in all", ((Appointment) c.matchingItems.elementAt(i)).isUnset());
        }
        command(c, "Day view");
        assertEquals(today, c.searchQuery.id);
        assertTrue(c.title.startsWith("Today"));
    }

    @Test
    public void appointmentMadeEditedAndDeletedReachesAnotherInstall() throws Exception {
        final CalendarScreen c = openCalendar();
        // Two days ahead, 10:00 to 11:00: day + 36,000,000 ms to day + 39,600,000 ms.
        long day = DateUtil.dayStart(System.currentTimeMillis()) + 2 * 86400000L;
        newAppointment(c, "Dentist", day + 10 * 3600000L, day + 11 * 3600000L);
        waitScreen(CalendarScreen.class);
        // The uid comes from the server, so this waits until the stored record and the client's
        // appointment exist with equal uids.
        waitTrue("saved on the server with a uid, echoed to the client", new Harness.Cond() {
            public boolean ok() {
                Appointment a = appointment("Dentist");
                return stored(PimSyncService.CALENDAR, "Dentist") != null && a != null
                        && stored(PimSyncService.CALENDAR, "Dentist").uid.equals(a.getString((byte) 0));
            }
        });
        PimSyncService.Record r = stored(PimSyncService.CALENDAR, "Dentist");
        // Text field 4 holds the location, 5 the notes, and field 2 the start in seconds: (day +
        // 36,000,000) / 1000.
        assertEquals("Room 4", r.text(4));
        assertEquals("bring the card", r.text(5));
        assertEquals((int) ((day + 10 * 3600000L) / 1000L), new Wire.Reader(r.get(2)).i32());
        // A fresh install logging in is pushed the new appointment by subject.
        assertTrue(Install.login(PimSyncService.CALENDAR).contains("Dentist"));

        // open, edit
        final Appointment a = appointment("Dentist");
        AppointmentScreen.show(a);
        BaseScreen v = waitScreen(AppointmentScreen.class);
        command(v, "Edit");
        BaseScreen f = waitScreen(AppointmentForm.class);
        ((TextItem) field(f, 0)).accept("Dentist moved");
        command(f, "Save");
        waitTrue("edit stored under the same uid", new Harness.Cond() {
            public boolean ok() {
                return stored(PimSyncService.CALENDAR, "Dentist moved") != null && stored(PimSyncService.CALENDAR, "Dentist") == null;
            }
        });
        assertEquals(a.getString((byte) 0), stored(PimSyncService.CALENDAR, "Dentist moved").uid);
        // A later login pushes only the edited subject, not the old one.
        Vector second = Install.login(PimSyncService.CALENDAR);
        assertTrue(second.contains("Dentist moved"));
        assertFalse(second.contains("Dentist"));

        // delete
        AppointmentScreen.show(a);
        v = waitScreen(AppointmentScreen.class);
        // Delete asks for confirmation; confirm() answers Yes.
        command(v, "Delete");
        confirm(v);
        waitTrue("deleted on the server", new Harness.Cond() {
            public boolean ok() {
                return stored(PimSyncService.CALENDAR, "Dentist moved") == null;
            }
        });
        assertNull(appointment("Dentist moved"));
        // A later login reports the removal as "-" plus the uid, so the other install is told to
        // delete it.
        second = Install.login(PimSyncService.CALENDAR);
        assertFalse(second.contains("Dentist moved"));
        assertTrue("the other install is told to delete it", second.contains("-" + a.getString((byte) 0)));
    }

    @Test
    public void endBeforeStartIsRefusedAndEmptySubjectSaved() throws Exception {
        CalendarScreen c = openCalendar();
        // Three days ahead, with an end at 11:00 before the start at 12:00.
        long day = DateUtil.dayStart(System.currentTimeMillis()) + 3 * 86400000L;
        newAppointment(c, "Backwards", day + 12 * 3600000L, day + 11 * 3600000L);
        // The refused save leaves the form shown with a popup titled Reminder, and nothing reaches
        // the calendar.
        BaseScreen f = current();
        assertTrue(f instanceof AppointmentForm);
        Harness.waitForMenu(f, "Reminder", 3000);
        assertNull("not saved", appointment("Backwards"));
        // Leaves the form and reopens the calendar for the second case.
        f.goBack();

        c = openCalendar();
        // The empty subject is matched exactly by stored(), which compares with equals.
        newAppointment(c, "", day + 9 * 3600000L, day + 10 * 3600000L);
        waitTrue("an empty subject is saved as is", new Harness.Cond() {
            public boolean ok() {
                return stored(PimSyncService.CALENDAR, "") != null;
            }
        });
    }

    @Test
    public void anEditedEndStaysWhenTheStartIsSetAgain() throws Exception {
        CalendarScreen c = openCalendar();
        command(c, "New");
        BaseScreen f = waitScreen(AppointmentForm.class);
        DateFieldItem start = (DateFieldItem) field(f, 2);
        DateFieldItem end = (DateFieldItem) field(f, 3);
        // Starts from the form's default start and sets the end two hours later.
        end.onDateSelected(start.value + 2 * 3600000L);
        start.onDateSelected(start.value); // the date form closed with OK, nothing changed
        assertEquals(start.value + 2 * 3600000L, end.value);
        // Moving the start keeps the edited length: with start S and end S+2h, a start of S+1h
        // must give an end of S+3h.
        start.onDateSelected(start.value + 3600000L); // a later start keeps the edited length
        assertEquals(start.value + 2 * 3600000L, end.value);
        f.goBack();
    }

    @Test
    public void dayStartIsLocalMidnightInSummerTime() throws Exception {
        // The default zone is saved and restored in finally, so other tests keep it.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // DateUtil as a phone set to Berlin loads it
            ClassLoader l = new URLClassLoader(new URL[] {DateUtil.class.getProtectionDomain().getCodeSource().getLocation()}, null);
            Method dayStart = l.loadClass("unnamed.DateUtil").getMethod("dayStart", long.class);
            long midnight = 1625090400000L; // 2021-07-01 00:00 CEST
            // Half an hour and 23 hours after local midnight must both map to that midnight,
            // covering both ends of the local day.
            assertEquals(midnight, dayStart.invoke(null, midnight + 30 * 60000L));
            assertEquals(midnight, dayStart.invoke(null, midnight + 23 * 3600000L));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aParsedTimeHasNoMilliseconds() {
        // A formatting call with a time carrying 123 ms runs first; the parsed time must still be
        // whole seconds, its remainder by 1000 being 0.
        DateUtil.formatDateTime(1000123L);
        assertEquals(0, DateUtil.parseDateTime("2021-03-04 05:06:07") % 1000L);
    }

    @Test
    public void reminderFollowsTheSettingAndOpensFromTheIndicator() throws Exception {
        final CalendarScreen c = openCalendar();
        command(c, "Settings");
        BaseScreen s = waitScreen(CalendarSettings.class);
        ((TextItem) field(s, 0)).accept("15");
        command(s, "Save");
        assertEquals(15, CalendarScreen.reminderMinutes);
        assertEquals("15", ConfigStore.loadConfig(CalendarScreen.reminderMinutesKey));

        // The next whole minute plus 10: at 12:03:40 the minute count floors to 12:03 and the
        // start becomes 12:13:00.
        long start = (System.currentTimeMillis() / 60000L + 10) * 60000L;
        c.show();
        newAppointment(c, "Standup", start, start + 900000L);
        waitTrue("saved", new Harness.Cond() {
            public boolean ok() {
                return appointment("Standup") != null;
            }
        });
        // Calls what the minute timer calls instead of waiting; a start about 10 minutes away
        // falls inside a 15-minute reminder, so the calendar needs attention and shows an icon.
        CalendarScreen.refreshFromTask(c); // the minute timer
        assertTrue("due 10 min before with 15", c.needsAttention());
        assertNotNull("indicator", c.getIcon());

        m.navigator.show();
        waitScreen(MainMenuScreen.class);
        // The pound key on the main menu jumps to the indicator, which opens the due appointment.
        Harness.key(Canvas.KEY_POUND); // jumps to the indicator: the appointment opens
        waitScreen(AppointmentScreen.class);

        c.show();
        command(c, "Settings");
        s = waitScreen(CalendarSettings.class);
        ((TextItem) field(s, 0)).accept("5");
        command(s, "Save");
        // Checked right after Save with no timer call, so saving 5 minutes must recompute: 10
        // minutes away is not due and the icon is cleared.
        assertFalse("not due 10 min before with 5", c.needsAttention());
        assertNull(c.getIcon());
    }

    @Test
    public void searchFiltersTheDayAndTheTasks() throws Exception {
        final CalendarScreen c = openCalendar();
        // Today at 07:00, outside the 08:00 to 18:00 slots.
        long start = DateUtil.dayStart(System.currentTimeMillis()) + 7 * 3600000L;
        newAppointment(c, "Piano lesson", start, start + 3600000L);
        waitScreen(CalendarScreen.class);
        command(c, "Search");
        assertTrue("search box", Harness.waitFor(3000, new Harness.Cond() {
            public boolean ok() {
                return m.display.getCurrent() instanceof TextBox;
            }
        }));
        // Puts the canvas back on the display and passes the query straight to onSearch, as the
        // box's OK does.
        m.display.setCurrent(BaseScreen.canvas);
        c.onSearch("piano"); // what the search box's OK passes on
        // The lower-case "piano" still matches "Piano lesson", and the one match is all that
        // remains: the empty slots are filtered out too.
        assertEquals(1, c.matchingItems.size());
        assertEquals("Piano lesson", ((Appointment) c.matchingItems.elementAt(0)).getString((byte) 1));
        // An empty query clears the filter before the next check.
        c.onSearch("");

        TaskListPage t = TaskListPage.getInstance();
        t.show();
        command(t, "New");
        BaseScreen f = waitScreen(TaskForm.class);
        ((TextItem) field(f, 0)).accept("Tune the piano");
        command(f, "Save");
        waitTrue("task saved", new Harness.Cond() {
            public boolean ok() {
                return task("Tune the piano") != null;
            }
        });
        // "tune" matches "Tune the piano", leaving one task shown.
        t.onSearch("tune");
        assertEquals(1, t.matchingItems.size());
        t.onSearch("");
    }

    // ------------------------------------------------------------------ tasks

    @Test
    public void taskMadeEditedAndDeletedReachesAnotherInstall() throws Exception {
        final TaskListPage t = TaskListPage.getInstance();
        m.navigator.show();
        waitScreen(MainMenuScreen.class);
        // Opens the task list from the carousel, as openCalendar does for the calendar.
        m.navigator.selectItem(m.navigator.components.indexOf(t));
        Harness.key(-5);
        waitScreen(TaskListPage.class);
        command(t, "New");
        BaseScreen f = waitScreen(TaskForm.class);
        long start = DateUtil.dayStart(System.currentTimeMillis());
        ((TextItem) field(f, 0)).accept("Report");
        ((DateFieldItem) field(f, 1)).onDateSelected(start);
        ((DateFieldItem) field(f, 2)).onDateSelected(start + 86400000L);
        ((OptionList) field(f, 3)).selectIndex(2);
        ((TextItem) field(f, 5)).accept("10");
        ((TextItem) field(f, 6)).accept("quarterly");
        // The form was filled as subject, start today, due tomorrow, priority option 2, percent
        // "10" in field 5 and notes in field 6; field 4, the status, is left as is.
        command(f, "Save");
        waitTrue("saved with a uid", new Harness.Cond() {
            public boolean ok() {
                Task k = task("Report");
                return stored(PimSyncService.TASKS, "Report") != null && k != null
                        && stored(PimSyncService.TASKS, "Report").uid.equals(k.getString((byte) 0));
            }
        });
        PimSyncService.Record r = stored(PimSyncService.TASKS, "Report");
        // Stored field 4 is the priority byte, 5 the status, 6 the percent and text 7 the notes;
        // status 0 gives icon STATUS_ICONS[0].
        assertEquals(2, r.get(4)[0]); // priority high
        assertEquals(0, r.get(5)[0]); // not started
        assertEquals(10, r.get(6)[0]);
        assertEquals("quarterly", r.text(7));
        final Task k = task("Report");
        assertTrue("status icon", k.getIcon() == Task.STATUS_ICONS[0]);
        assertTrue(Install.login(PimSyncService.TASKS).contains("Report"));

        TaskView.show(k);
        BaseScreen v = waitScreen(TaskView.class);
        command(v, "Edit");
        f = waitScreen(TaskForm.class);
        ((TextItem) field(f, 0)).accept("Report sent");
        ((OptionList) field(f, 4)).selectIndex(2);
        ((TextItem) field(f, 5)).accept("100");
        // The edit renames the task, sets status option 2 and percent 100.
        command(f, "Save");
        waitTrue("edit stored", new Harness.Cond() {
            public boolean ok() {
                return stored(PimSyncService.TASKS, "Report sent") != null && stored(PimSyncService.TASKS, "Report") == null;
            }
        });
        // The stored status follows the option index, the notes survive the edit, and the icon
        // moves to STATUS_ICONS[2].
        assertEquals(2, stored(PimSyncService.TASKS, "Report sent").get(5)[0]);
        assertEquals("quarterly", stored(PimSyncService.TASKS, "Report sent").text(7));
        assertTrue("completed icon", k.getIcon() == Task.STATUS_ICONS[2]);
        assertTrue(Install.login(PimSyncService.TASKS).contains("Report sent"));

        TaskView.show(k);
        v = waitScreen(TaskView.class);
        command(v, "Delete");
        confirm(v);
        waitTrue("deleted on the server", new Harness.Cond() {
            public boolean ok() {
                return stored(PimSyncService.TASKS, "Report sent") == null;
            }
        });
        assertNull(task("Report sent"));
        // Deleting the task is pushed to a later login as "-" plus its uid.
        assertTrue(Install.login(PimSyncService.TASKS).contains("-" + k.getString((byte) 0)));
    }

    @Test
    public void sendingATaskKeepsTheNotesOfTheOneWhoHoldsIt() {
        // A standalone task; string 2 holds its notes here.
        Task k = new Task(-1);
        k.setString((byte) 2, "quarterly");
        // writeTo runs while the task is locked, once with a byte array and once with null, and
        // the notes must be unchanged after each.
        k.lock(); // as the task's view does while it reads the notes
        k.writeTo(new ByteArrayOutputStream(), new byte[] {1, 7});
        assertEquals("quarterly", k.getString((byte) 2));
        k.writeTo(new ByteArrayOutputStream(), null);
        assertEquals("quarterly", k.getString((byte) 2));
        k.unlock();
    }

    @Test
    public void syncMatchesByUidThenByContentAndLoginPushesTheOtherInstallsRecords() throws Exception {
        // the other install makes a task and an appointment while this one is offline
        Install other = new Install();
        // Five days ahead at 15:00.
        long start = DateUtil.dayStart(System.currentTimeMillis()) + 5 * 86400000L + 15 * 3600000L;
        // The other install saves an appointment with an empty uid, subject in field 1 and start
        // and end in seconds in fields 2 and 3.
        Vector echo = other.send(PimSyncService.CALENDAR, 1, new PimSyncService.Record("").set(1, Wire.utf8("Gym"))
                .set(2, secs(start)).set(3, secs(start + 3600000L)));
        // Skips the first 7 bytes of the first reply's body and reads a record there, whose uid is
        // the one the server gave.
        final String gymUid = PimSyncService.Record.read(new Wire.Reader(((Packet) echo.elementAt(0)).body, 7,
                ((Packet) echo.elementAt(0)).body.length - 7)).uid;
        assertTrue("a uid is given and echoed", gymUid.length() > 0);
        // A task saved by the other install with status byte 1 in field 5.
        other.send(PimSyncService.TASKS, 1, new PimSyncService.Record("").set(1, Wire.utf8("Call Bob")).set(5, new byte[]{1}));

        // Waits until the network manager is idle, so the next save happens while offline.
        m.navigator.goOffline();
        waitTrue("offline", new Harness.Cond() {
            public boolean ok() {
                return m.networkManager.isIdle();
            }
        });
        // a local task without uid, saved offline, with the subject of one the server will push
        TaskListPage t = TaskListPage.getInstance();
        // A local task with no uid but the same subject as the task the server will push.
        Task local = new Task(-1);
        local.setString((byte) 1, "Call Bob");
        t.addAndStoreItem(local);
        // Going online logs in, and the login pushes both records saved by the other install.
        m.navigator.goOnline();
        waitTrue("pushed at login", new Harness.Cond() {
            public boolean ok() {
                return appointment("Gym") != null && task("Call Bob") != null
                        && !StringUtil.isEmpty(task("Call Bob").getString((byte) 0));
            }
        });
        assertEquals(gymUid, appointment("Gym").getString((byte) 0));
        // The pushed task matched the local one by content: the same object got the uid, and its
        // byte 1 took the pushed status 1.
        assertTrue("matched by content: no second Call Bob", local == task("Call Bob"));
        assertEquals(1, local.getByte((byte) 1));

        // by uid: a changed subject updates the same record; another uid with the same subject is a new one
        server.deliver(USER, PimSyncService.packet(PimSyncService.TASKS, null, 1, vec(new PimSyncService.Record(
                local.getString((byte) 0)).set(1, Wire.utf8("Call Bob back")).set(5, new byte[]{2}))));
        // The delivery above sent the local task's uid with a new subject and status 2; this one
        // sends another uid with the same subject, which must become a second task.
        server.deliver(USER, PimSyncService.packet(PimSyncService.TASKS, null, 1, vec(new PimSyncService.Record("other-1")
                .set(1, Wire.utf8("Call Bob back")))));
        // Counts tasks with the new subject; 2 means the uid match updated one and the other uid
        // was added.
        waitTrue("two tasks named Call Bob back", new Harness.Cond() {
            public boolean ok() {
                int n = 0;
                for (int i = 0; i < TaskListPage.getInstance().widgets.size(); i++) {
                    if ("Call Bob back".equals(((Task) TaskListPage.getInstance().widgets.elementAt(i)).getString((byte) 1))) {
                        n++;
                    }
                }
                return n == 2;
            }
        });
        // The local task was updated in place by uid: new subject and status 2.
        assertEquals("Call Bob back", local.getString((byte) 1));
        assertEquals(2, local.getByte((byte) 1));

        // Op 2 with only the uid deletes the appointment by uid.
        server.deliver(USER, PimSyncService.packet(PimSyncService.CALENDAR, null, 2, vec(new PimSyncService.Record(gymUid))));
        waitTrue("deleted by uid", new Harness.Cond() {
            public boolean ok() {
                return appointment("Gym") == null;
            }
        });
    }

    /**
     * Wraps one record for PimSyncService.packet, which takes a vector of records.
     */
    static Vector vec(Object o) {
        Vector v = new Vector();
        v.addElement(o);
        return v;
    }
}
