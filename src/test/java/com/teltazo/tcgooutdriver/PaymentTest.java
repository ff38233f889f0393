/*
 * Covers the screens after a drive ends: the cost summary, the choice between cash and online
 * payment, the car-details form, and one order taken through the app from creation to payment. The
 * reported helper builds server state with direct API calls and writes the orderInfo preferences
 * these screens read, so each screen can be launched on its own. serverOrder reads the server's
 * private order list by reflection to check fields that no API call here returns. The last test
 * compares the money the server books with a fee worked out from the saved price.
 */
package com.teltazo.tcgooutdriver;

import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** After the drive: the cost, the payment and the details, and one whole order through the app. */
public class PaymentTest extends AppTestBase {
    /**
     * Customer number used for every order here. The cash test expects the receipt text to be sent
     * to it.
     */
    private static final String PHONE = "13912345678";

    @Test
    public void costShowsTheReportedOrderAndPassesItsTotalOn() throws Exception {
        // A driver-opened order that is submitted but not paid. Its SubmitOrder response is saved
        // as DrivingData.
        String orderNo = reported(1, 9);
        CostDetailActivity screen = launch(CostDetailActivity.class,
                new Intent(context(), CostDetailActivity.class).putExtra("driverOver", true));

        // PayMoney 58 and WaitMoney 10 add up to 68, the same figure stored as TotalMoney, and
        // both total fields show it.
        assertEquals("68", text(screen, R.id.total));
        assertEquals("68", text(screen, R.id.tv_total));
        assertEquals("订单号：" + orderNo, text(screen, R.id.orderNum));
        assertEquals("订单类型：司机开单", text(screen, R.id.orderState));
        ListView rows = screen.findViewById(R.id.listview);
        assertEquals(4, rows.getAdapter().getCount());
        // The third fee row shows the AccountDistance of 6 that was sent in SubmitOrder.
        View row = rows.getAdapter().getView(2, null, rows);
        assertEquals("行驶里程", ((TextView) row.findViewById(R.id.costNames)).getText().toString());
        assertEquals("6公里", ((TextView) row.findViewById(R.id.costValues)).getText().toString());

        screen.findViewById(R.id.priceTable).performClick();
        Intent table = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), table.getComponent().getClassName());
        // The price table opens in a web view with status 1.
        assertEquals(1, table.getIntExtra("status", 0));
        // Confirming starts the payment screen, saves the total as TotalMoney and closes the cost
        // screen.
        screen.findViewById(R.id.orderConfirm).performClick();
        assertEquals(PayTypeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("68", prefs("orderInfo").getString("TotalMoney", ""));
        assertTrue(screen.isFinishing());

        // Data saved with no fee rows still shows the order and its total.
        JSONObject data = new JSONObject(prefs("orderInfo").getString("DrivingData", ""));
        // Removing UserOrderDetail from the saved data empties the fee list, while the total still
        // comes from the rest of the data.
        data.remove("UserOrderDetail");
        prefs("orderInfo").edit().putString("DrivingData", data.toString()).commit();
        screen = launch(CostDetailActivity.class);
        assertEquals("68", text(screen, R.id.total));
        assertEquals(0, ((ListView) screen.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void aDriverOrderIsPaidInCashAfterTheConfirmAndTheReceiptTexted() throws Exception {
        String orderNo = reported(1, 9);
        PayTypeActivity screen = launch(PayTypeActivity.class);
        // For a driver-opened order, the notice text is shown and online payment cannot be chosen.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_state).getVisibility());
        assertFalse(screen.findViewById(R.id.onLine).isClickable());

        screen.findViewById(R.id.cash).performClick();
        // The cash dialog names the amount held in TotalMoney, which is 68.
        assertEquals("您确定已收到68元", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        // Confirming pays the order on the server and texts the receipt, then opens the details
        // form with the order number.
        Intent next = waitForStart(screen);

        assertEquals(MoreMsgActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(orderNo, next.getStringExtra("OrderNo"));
        assertEquals(PHONE, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().contains("现金支付68元"));
        // The server's own record of the order confirms it is paid, and paid by cash.
        JSONObject order = call("GetOrderDetail", "DrivingId", DRIVER_ID, "OrderNum", orderNo).getJSONObject("UserOrder");
        assertEquals("已支付", order.getString("OrderStatusDesc"));
        assertEquals("现金支付", order.getString("PayTypeDesc"));
    }

    @Test
    public void aCustomerOrderMayChooseOnlineAndARefusalShowsTheMessage() throws Exception {
        // A customer order that is only started, never submitted, so the server still counts it as
        // being driven.
        String orderNo = reported(2, 8);
        final PayTypeActivity screen = launch(PayTypeActivity.class);
        // For a customer order, the notice is hidden and online payment is offered.
        assertEquals(View.GONE, screen.findViewById(R.id.tv_state).getVisibility());
        assertTrue(screen.findViewById(R.id.onLine).isClickable());

        screen.findViewById(R.id.onLine).performClick();
        assertEquals("在线支付", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        // The server's refusal message is shown as a toast, and no screen is started.
        waitForToast("订单" + orderNo + "代驾中，不能进行此操作");
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void detailsNeedCarNumberAndSeriesThenCloseTheOrder() throws Exception {
        // A paid driver order, the state in which the details form is reached.
        String orderNo = reported(1, 10);
        final MoreMsgActivity screen = launch(MoreMsgActivity.class,
                new Intent(context(), MoreMsgActivity.class).putExtra("OrderNo", orderNo));
        // Submitting checks the car number first and then the series, and shows a toast for the
        // first one that is missing.
        screen.findViewById(R.id.submitMsg).performClick();
        assertEquals("请输入车牌号", lastToast());
        ((EditText) screen.findViewById(R.id.carNum)).setText("京A12345");
        screen.findViewById(R.id.submitMsg).performClick();
        assertEquals("请输入车系", lastToast());
        ((EditText) screen.findViewById(R.id.cars)).setText("大众帕萨特");
        // Clicking R.id.more changes what is sent: afterwards the stored order holds DistanceRight
        // 2.
        screen.findViewById(R.id.more).performClick();
        screen.findViewById(R.id.submitMsg).performClick();
        waitFor("the details sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });

        // A successful submit ends the order on the device, so every orderInfo entry is removed.
        assertTrue(prefs("orderInfo").getAll().isEmpty());
        // The fields that were sent are read back from the server's stored order, because no API
        // call here returns them.
        Map<String, String> order = serverOrder(orderNo);
        assertEquals("京A12345", order.get("CardNumber"));
        assertEquals("大众帕萨特", order.get("CardLine"));
        assertEquals("2", order.get("DistanceRight"));
    }

    @Test
    public void aWholeOrderEndsPaidWithItsInformationFeeBooked() throws Exception {
        signIn();
        // The location is fixed at the start point before the new-order screen needs it.
        fix(LAT, LNG);
        NewOrderActivity newOrder = launch(NewOrderActivity.class);
        ((EditText) newOrder.findViewById(R.id.et_phone)).setText(PHONE);
        newOrder.findViewById(R.id.StartOrder).performClick();
        advance(500);
        // Robolectric does not start activities itself, so each intent a screen starts is launched
        // by hand here and at every later step.
        WaittingActivity waiting = launch(WaittingActivity.class, waitForStart(newOrder));
        // The order number is read from the prefs that the new-order screen wrote.
        String orderNo = prefs("orderInfo").getString("OrderNo", "");
        advance(2000);
        waiting.findViewById(R.id.btn_driver).performClick();
        Intent toDrive = waitForStart(waiting);

        // Points of the trace are timed in whole seconds: start the drive in a second of its own.
        nextSecond();
        DrivingActivity driving = launch(DrivingActivity.class, toDrive);
        advance(10_000);
        // Moving 0.054 degrees of latitude north covers about 6 km at roughly 111 km per degree,
        // which is the 6 the distance field must reach.
        fix(LAT + 0.054, LNG);
        advance(10_000);
        // The distance query runs every ten seconds of wall-clock time.
        final TextView distance = driving.findViewById(R.id.driving_distance);
        waitFor("the distance", 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return distance.getText().toString().equals("6");
            }
        });
        // The end-drive button opens a dialog. Its R.id.exit button confirms, and the cost screen
        // is then started.
        driving.findViewById(R.id.btn_drivering).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        CostDetailActivity cost = launch(CostDetailActivity.class, waitForStart(driving));
        cost.findViewById(R.id.orderConfirm).performClick();
        // The started intent is taken at once without waiting, so the cost screen must start it
        // inside the click.
        PayTypeActivity pay = launch(PayTypeActivity.class, shadowOf(cost).getNextStartedActivity());
        pay.findViewById(R.id.cash).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        final MoreMsgActivity more = launch(MoreMsgActivity.class, waitForStart(pay));
        ((EditText) more.findViewById(R.id.carNum)).setText("京A12345");
        ((EditText) more.findViewById(R.id.cars)).setText("大众帕萨特");
        // The saved drive price is read before submitting, because a successful submit clears
        // orderInfo.
        int price = prefs("orderInfo").getInt("Driveprice", 0);
        more.findViewById(R.id.submitMsg).performClick();
        waitFor("the details sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return more.isFinishing();
            }
        });

        // The expected total is the saved price plus 20, and the fee is 20% of that total rounded
        // to cents. For example, a price of 58 gives a total of 78 and a fee of round(1560)/100 =
        // 15.6.
        double total = price + 20;
        double fee = Math.round(total * 20) / 100.0;
        JSONObject order = call("GetOrderDetail", "DrivingId", DRIVER_ID, "OrderNum", orderNo).getJSONObject("UserOrder");
        assertEquals("已支付", order.getString("OrderStatusDesc"));
        assertEquals(total, order.getDouble("TotalMoney"), 0);
        JSONObject money = call("GetUserMoneyList", "DriverId", DRIVER_ID, "PageIndex", 1, "PageSize", 20);
        // Available fees must equal 406.4 minus that fee, for example 390.8 for a fee of 15.6.
        assertEquals(406.4 - fee, money.getJSONObject("DriverUser").getDouble("AvailableFees"), 0.001);
        JSONArray rows = money.getJSONArray("list");
        // The money list is searched for this order's information-fee row. The test returns at the
        // first match and fails if there is none.
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("CostName").equals("信息费（订单" + orderNo + "）")) {
                assertEquals(-fee, rows.getJSONObject(i).getDouble("Money"), 0.001);
                return;
            }
        }
        fail("no information fee booked for " + orderNo);
    }

    /** Signs in and leaves an order of the type driven and reported (9), paid (10) or only started (8). */
    private String reported(int typeId, int state) throws Exception {
        signIn();
        String orderNo = call("CreateOrder", "TypeId", typeId, "UserId", 0, "DrivingId", DRIVER_ID, "OrderNum", 1,
                "UserMobile", PHONE, "sLng", LNG, "sLat", LAT, "sAddress", "", "PlatType", 1).getString("OrderNo");
        call("StartDrive", "DrivingId", DRIVER_ID, "OrderNum", orderNo, "Lng", LNG, "Lat", LAT);
        // DrivingData stays an empty object for state 8, because SubmitOrder runs only for states
        // 9 and above and PayOrder only for 10.
        JSONObject data = new JSONObject();
        if (state >= 9) {
            data = call("SubmitOrder", "DrivingId", DRIVER_ID, "OrderNum", orderNo, "WaitLong", 60, "WaitMoney", 10,
                    "AccountDistance", 6, "PayMoney", 58, "PayType", 0, "eLng", LNG, "eLat", LAT + 0.054, "eAddress", "");
        }
        if (state == 10) {
            call("PayOrder", "DrivingId", DRIVER_ID, "OrderNum", orderNo, "PayPlat", 2);
        }
        // These orderInfo entries are what the payment screens read. isDriverOrder is true only
        // for type 1, and TotalMoney is 68 whatever the state.
        prefs("orderInfo").edit().putString("OrderNo", orderNo).putString("Userphone", PHONE)
                .putBoolean("isDriverOrder", typeId == 1).putString("DrivingData", data.toString())
                .putString("TotalMoney", "68").commit();
        return orderNo;
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> serverOrder(String orderNo) throws Exception {
        // ApiServer's orders field is private, so it is opened by reflection and read from the
        // server instance.
        Field orders = ApiServer.class.getDeclaredField("orders");
        orders.setAccessible(true);
        for (Map<String, String> order : (List<Map<String, String>>) orders.get(server)) {
            if (order.get("OrderNo").equals(orderNo)) {
                return order;
            }
        }
        // Returns null when no stored order has that number.
        return null;
    }
}
