/*
 * Drives the order-list and order-detail screens through Robolectric, with the orders they show
 * set up by direct API calls. Each test signs in, launches the screen with an OrderType extra (1
 * for paid, 0 for open) and checks the rows, toasts and intents that a tap starts. The paid-list
 * test holds an ActivityController so that paging can be checked across pull-to-refresh and a full
 * stop and restart of the activity.
 */
package com.teltazo.tcgooutdriver;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.bean.DriverOrder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lists of open and paid orders and the detail of one order. */
public class OrderListTest extends AppTestBase {

    @Test
    public void paidOrdersLoadByPagesAndPageOneReloadsOnRefreshAndOnReturn() throws Exception {
        signIn();
        for (int i = 0; i < 5; i++) {
            // Each pass takes one order through create, start, submit with PayMoney 45 and pay, so
            // five paid orders exist in addition to any the server already holds.
            String no = call("CreateOrder", "TypeId", 1, "UserId", 0, "DrivingId", DRIVER_ID, "OrderNum", "",
                    "UserMobile", "13912345678", "sLng", LNG, "sLat", LAT, "sAddress", "起点").getString("OrderNo");
            call("StartDrive", "DrivingId", DRIVER_ID, "OrderNum", no);
            call("SubmitOrder", "DrivingId", DRIVER_ID, "OrderNum", no, "PayMoney", 45);
            call("PayOrder", "DrivingId", DRIVER_ID, "OrderNum", no, "PayPlat", 2);
        }
        ActivityController<CompleteOrderActivity> controller = Robolectric.buildActivity(CompleteOrderActivity.class,
                new Intent(context(), CompleteOrderActivity.class).putExtra("OrderType", 1)).setup();
        CompleteOrderActivity orders = controller.get();
        ListView list = (ListView) orders.findViewById(R.id.listview);
        assertEquals("已报订单", text(orders, R.id.tv_head));
        // Ten rows make the first page. Later checks show the list holds eleven in all, so page
        // two brings just one.
        waitForRows(list, 10);
        // The top row carries the 45 submitted above, so one of the new orders sorts first.
        assertEquals("45", ((TextView) list.getChildAt(0).findViewById(R.id.price)).getText().toString());

        // A page that fails to load is asked for again on the next load.
        unanswered().close();
        // While the connection fails, reaching the end asks for page two and gets only the network
        // toast.
        MoreTabTest.scrollToEnd(list);
        waitForToast("请检查网络！");
        online();
        // Back online, the same end-scroll asks for page two again, and this time it adds the
        // eleventh row.
        MoreTabTest.scrollToEnd(list);
        waitForRows(list, 11);
        // A third end-scroll finds no more data and shows the end-of-list toast. The count stays
        // at 11.
        MoreTabTest.scrollToEnd(list);
        waitForToast("到底了！");
        assertEquals(11, list.getAdapter().getCount());
        // Pulling to refresh drops the later pages and reloads page one, so the count falls back
        // to 10.
        MoreTabTest.pullToRefresh(list);
        waitForRows(list, 10);

        MoreTabTest.scrollToEnd(list);
        waitForRows(list, 11);
        // Stopping and restarting the activity also reloads page one, which cuts the list from 11
        // rows to 10.
        controller.pause().stop().restart().start().resume();
        waitForRows(list, 10);

        // Tapping a row opens the paid-order detail and passes that row's order number as OrderNo.
        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(orders).getNextStartedActivity();
        assertEquals(CompleteOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(((DriverOrder) list.getAdapter().getItem(0)).orderNo, detail.getStringExtra("OrderNo"));
    }

    @Test
    public void openOrdersReopenTheirLiveScreenByStatus() throws Exception {
        signIn();
        // This order is only created, not started. Its row must open the waiting screen.
        String opened = call("CreateOrder", "TypeId", 1, "UserId", 0, "DrivingId", DRIVER_ID, "OrderNum", "",
                "UserMobile", "13912345678", "sLng", LNG, "sLat", LAT, "sAddress", "起点").getString("OrderNo");
        CompleteOrderActivity orders = launch(CompleteOrderActivity.class,
                new Intent(context(), CompleteOrderActivity.class).putExtra("OrderType", 0));
        assertEquals("未报订单", text(orders, R.id.tv_head));
        ListView list = (ListView) orders.findViewById(R.id.listview);
        // Two open orders are expected: the one just created and one more that the server holds.
        waitForRows(list, 2);
        for (int i = 0; i < 2; i++) {
            String no = ((DriverOrder) list.getAdapter().getItem(i)).orderNo;
            shadowOf(list).performItemClick(i);
            Intent next = shadowOf(orders).getNextStartedActivity();
            // The screen depends on the order: the created one goes to WaittingActivity, the other
            // to PushNewOrderActivity. Both get OrderGoOn true, and the tapped number is written
            // to orderInfo.
            Class<?> screen = no.equals(opened) ? WaittingActivity.class : PushNewOrderActivity.class;
            assertEquals(screen.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("OrderGoOn", false));
            assertEquals(no, prefs("orderInfo").getString("OrderNo", ""));
        }
    }

    @Test
    public void anEmptyListSaysSo() throws Exception {
        signIn();
        // After sign-in, the stored userId is replaced with 3, a user the paid list finds nothing
        // for.
        prefs("userInfo").edit().putString("userId", "3").commit();
        CompleteOrderActivity orders = launch(CompleteOrderActivity.class,
                new Intent(context(), CompleteOrderActivity.class).putExtra("OrderType", 1));
        waitForToast("没有符合条件的数据");
        assertEquals(0, ((ListView) orders.findViewById(R.id.listview)).getCount());
    }

    @Test
    public void theDetailShowsThePaidOrderAndCallsTheCustomer() throws Exception {
        signIn();
        CompleteOrderDetailActivity detail = openDetail("100006");
        // The detail loads after launch, so the order-number text is awaited before the other
        // fields are checked.
        waitForText(detail, R.id.orderNum, "订单号：100006");
        assertEquals("已支付", text(detail, R.id.orderState));
        assertEquals("88元", text(detail, R.id.total));
        assertEquals("订单类型：用户呼叫", text(detail, R.id.orderType));
        assertEquals("支付方式：现金支付", text(detail, R.id.payType));
        ListView rows = (ListView) detail.findViewById(R.id.listview);
        // There are four fee rows. The first is a drive fee of 78 out of the order's 88 total.
        assertEquals(4, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("代驾费", ((TextView) first.findViewById(R.id.orderName)).getText().toString());
        assertEquals("78元", ((TextView) first.findViewById(R.id.total)).getText().toString());

        // The call icon first shows a dialog with the customer's number. Only the dialog's own
        // call button starts ACTION_CALL with a tel: URI.
        detail.findViewById(R.id.call).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("13900000006", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        dialog.findViewById(R.id.call).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000006", call.getData().toString());
    }

    @Test
    public void aRefusedDetailShowsTheReasonAndTheCallIconSaysNoPhoneIsKnown() throws Exception {
        signIn();
        CompleteOrderDetailActivity detail = openDetail("100099");
        // Order 100099 is not this driver's, so the server's refusal is shown as a toast. With no
        // customer phone loaded, the call icon only shows a toast and starts nothing.
        waitForToast("订单100099不是您的订单");
        detail.findViewById(R.id.call).performClick();
        assertEquals("未获取用户电话", lastToast());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    private CompleteOrderDetailActivity openDetail(String orderNo) {
        // OrderType 1 matches the paid list, which is where the detail is opened from in the first
        // test.
        return launch(CompleteOrderDetailActivity.class, new Intent(context(), CompleteOrderDetailActivity.class)
                .putExtra("OrderType", 1).putExtra("OrderNo", orderNo));
    }
}
