/*
 * Tests Main for the customer saved before each test. The first test checks the server's name,
 * address and balance, a refresh from the popup menu, the values kept for the next start, the rows
 * shown with no box set up, and the screen each row opens. The second sets up a box and checks the
 * two services Main starts, the purchase and serial rows, and a balance refresh after a purchase
 * ends with RESULT_OK. The last two open Promotions from Main and follow a push message to its
 * dialog and back to Main.
 */
package co.belretor.m2m;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.widget.PopupMenu;

import co.belretor.m2m.activity.deposit.Deposit;
import co.belretor.m2m.activity.mainscreen.Main;
import co.belretor.m2m.activity.promotion.Promotions;
import co.belretor.m2m.activity.purchase_token.PurchaseToken;
import co.belretor.m2m.activity.setup.SetupDevices;
import co.belretor.m2m.activity.transaction_history.Transactions;
import co.belretor.m2m.ble.STService;
import co.belretor.m2m.postdata.PostDataToServerService;
import co.belretor.m2m.push.PushNotificationDialog;
import co.belretor.m2m.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import static co.belretor.m2m.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, the promotions screen from it, and a push message back to it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * setBalance keys the balance by this id, and setUp saves it as the logged-in customer.
     */
    private static final String CUSTOMER = "10002";
    private final Application app = TestSupport.app();

    @Before
    public void setUp() {
        // Runs before each test, so Main always sees a logged-in customer.
        Utils.saveCustomerId(app, CUSTOMER);
    }

    /**
     * Takes the next started activity off the queue, so each call checks one start; with nothing
     * started it throws and the test fails.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Returns View.VISIBLE or View.GONE, which the tests compare directly.
     */
    private static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void mainShowsCustomerInfoRefreshesKeepsItAndOpensRows() throws Exception {
        TestSupport.setBalance(CUSTOMER, 0);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Any text in tv_money means the first answer has arrived.
        TestSupport.waitFor(() -> text(main, R.id.tv_money).length() > 0);
        assertEquals("Baraka Mollel", text(main, R.id.tv_nameuser));
        assertEquals("Kijenge Street 4, Arusha", text(main, R.id.tv_address));
        assertEquals("TZS 0", text(main, R.id.tv_money));

        // The new balance must differ from the first so that the refresh is seen; 1234567 is shown
        // with grouping commas as "TZS 1,234,567".
        TestSupport.setBalance(CUSTOMER, 1234567);
        main.findViewById(R.id.menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric does not show the popup, so the item's listener is called directly with the
        // refresh item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_refresh));
        TestSupport.waitFor(() -> text(main, R.id.tv_money).equals("TZS 1,234,567"));

        // the next start shows the kept info at once, before any answer
        Main next = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals("Baraka Mollel", text(next, R.id.tv_nameuser));
        assertEquals("TZS 1,234,567", text(next, R.id.tv_money));
        // no box set up: set-up row, no purchase row
        assertEquals(View.VISIBLE, shown(next, R.id.line_setupnewdevices));
        assertEquals(View.VISIBLE, shown(next, R.id.line_null));
        assertEquals(View.GONE, shown(next, R.id.line_purchase));
        assertEquals(View.GONE, shown(next, R.id.line_device_serial_number));
        // Parallel arrays: clicking rows[i] must start screens[i], and started consumes one intent
        // per click.
        int[] rows = {R.id.line_setupnewdevices, R.id.line_despoit, R.id.line_promotions, R.id.line_transaction};
        Class<?>[] screens = {SetupDevices.class, Deposit.class, Promotions.class, Transactions.class};
        for (int i = 0; i < rows.length; i++) {
            next.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), started(next));
        }
    }

    @Test
    public void setUpBoxShowsPurchaseRowAndStartsServices() throws Exception {
        // The set-up flag and a serial number make Main treat a box as set up.
        Utils.saveHasSetup(app);
        Utils.saveSerialNumber(app, "SB70000001");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Two calls read the starts in order: STService first, then PostDataToServerService.
        assertEquals(STService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertEquals(PostDataToServerService.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, shown(main, R.id.line_purchase));
        assertEquals(View.GONE, shown(main, R.id.line_setupnewdevices));
        assertEquals(View.GONE, shown(main, R.id.line_null));
        assertEquals(View.VISIBLE, shown(main, R.id.line_device_serial_number));
        assertEquals("SB70000001", text(main, R.id.tv_device_serial_number));
        // Waits for the first balance answer, so the later wait sees the refresh and not the
        // initial load.
        TestSupport.waitFor(() -> text(main, R.id.tv_money).length() > 0);

        // a purchase screen that ends with RESULT_OK makes Main ask for the balance again
        TestSupport.setBalance(CUSTOMER, 5000);
        main.findViewById(R.id.line_purchase).performClick();
        // The purchase row starts its screen for a result, so the intent is in the for-result
        // queue.
        Intent purchase = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseToken.class.getName(), purchase.getComponent().getClassName());
        // Delivers RESULT_OK to Main's onActivityResult as if the purchase screen had ended.
        shadowOf(main).receiveResult(purchase, Activity.RESULT_OK, null);
        TestSupport.waitFor(() -> text(main, R.id.tv_money).equals("TZS 5,000"));
    }

    @Test
    public void promotionsOpenFromMain() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.line_promotions).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Builds Promotions from the intent Main started, so any extras Main passes are present.
        Promotions promotions = Robolectric.buildActivity(Promotions.class, intent).setup().get();
        assertEquals(app.getString(R.string.no_promotions), text(promotions, R.id.tv_promotions));
    }

    @Test
    public void pushShowsDialogAndTapOpensMain() throws Exception {
        // Firebase hands the message to the service that the manifest's MESSAGING_EVENT filter names
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Resolves the service through the manifest filter, so the test does not name its class.
        ServiceInfo service = app.getPackageManager().resolveService(push, 0).serviceInfo;
        // setClassName makes the intent explicit for buildService; title and message are the texts
        // the dialog should show.
        push.setClassName(service.packageName, service.name).putExtra("from", "server")
                .putExtra("title", "New offer").putExtra("message", "Top up 10% extra today");
        Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class), push).create().startCommand(0, 1);
        // The dialog start is recorded on the application, not on an activity.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(PushNotificationDialog.class.getName(), shown.getComponent().getClassName());
        ActivityController<PushNotificationDialog> dialog =
                Robolectric.buildActivity(PushNotificationDialog.class, shown).setup();
        assertEquals("New offer", text(dialog.get(), R.id.title_push));
        assertEquals("Top up 10% extra today", text(dialog.get(), R.id.tv_push));

        dialog.get().findViewById(R.id.push_layout).performClick();
        assertTrue(dialog.get().isFinishing());
        // The Main start is read only after the dialog has gone through pause, stop and destroy.
        dialog.pause().stop().destroy();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        // FLAG_ACTIVITY_SINGLE_TOP lets an existing Main at the top take the intent instead of a
        // new one.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    }
}
