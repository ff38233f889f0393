/*
 * Walks the "more" and message tabs of the main screen, plus the fee detail and cash screens
 * reached from them. openTab signs in, launches MainActivity and clicks the wanted tab. The tests
 * then open sub-screens through open and check headers, switches, call dialogs and call intents.
 * The static helpers at the end replay touch gestures. drag sends one down, twenty moves and one
 * up. scrollToEnd and pullToRefresh build on drag and idle the main looper long enough for the
 * paging and refresh delays to pass.
 */
package com.teltazo.tcgooutdriver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.More.ComplainActivity;
import com.teltazo.tcgooutdriver.More.GetCashActivity;
import com.teltazo.tcgooutdriver.More.GetOrderSetActivity;
import com.teltazo.tcgooutdriver.More.MsgCostDetailActivity;
import com.teltazo.tcgooutdriver.More.ReChargeActivity;
import com.teltazo.tcgooutdriver.More.SystemSetActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The "more" tab with its screens, the fee details, and the message tab. */
public class MoreTabTest extends AppTestBase {
    private MainActivity main;

    @Test
    public void theRowsOpenThePriceTableComplainRechargeOrderAndSystemSettings() throws Exception {
        openTab(R.id.more);
        // The price table opens the general web page screen, with its own title and page address.
        WebViewActivity prices = (WebViewActivity) open(main, R.id.priceTable, WebViewActivity.class);
        assertEquals("价格表", text(prices, R.id.title));
        assertEquals("http://app.example/apipage/pricelist.html",
                shadowOf((WebView) prices.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("投诉", head(open(main, R.id.complain, ComplainActivity.class)));
        assertEquals("充值", head(open(main, R.id.recharge, ReChargeActivity.class)));
        assertEquals("系统设置", head(open(main, R.id.systemSetting, SystemSetActivity.class)));
        Activity settings = open(main, R.id.OrderSetting, GetOrderSetActivity.class);
        // Each switch on the order settings screen must flip on a click, whatever state it starts
        // in.
        for (int id : new int[]{R.id.getOrder, R.id.offline}) {
            CompoundButton button = (CompoundButton) settings.findViewById(id);
            boolean was = button.isChecked();
            button.performClick();
            assertEquals(!was, button.isChecked());
        }
    }

    @Test
    public void feeDetailsLoadPageOneThenMorePagesUntilTheEndAndRefreshReloadsPageOne() throws Exception {
        openTab(R.id.more);
        final MsgCostDetailActivity fees = (MsgCostDetailActivity) open(main, R.id.msgCostDetail, MsgCostDetailActivity.class);
        final ListView list = (ListView) fees.findViewById(R.id.listview);
        // Page one holds ten rows. The summary reads 406.4 withdrawable plus 500 bail plus 0 in
        // progress, totalling 906.4.
        waitForRows(list, 10);
        assertEquals("406.4", text(fees, R.id.canToCash));
        assertEquals("500", text(fees, R.id.cashBail));
        assertEquals("0", text(fees, R.id.Cashing));
        assertEquals("906.4", text(fees, R.id.total));

        // The first scroll to the end loads a second page of one row, making 11. The second scroll
        // finds nothing more, shows the end toast and leaves the count at 11.
        scrollToEnd(list);
        waitForRows(list, 11);
        scrollToEnd(list);
        waitForToast("到底了！");
        assertEquals(11, list.getAdapter().getCount());

        // A refresh drops back to page one alone, ten rows.
        pullToRefresh(list);
        waitForRows(list, 10);

        fees.findViewById(R.id.ToCash).performClick();
        Intent next = shadowOf(fees).getNextStartedActivity();
        GetCashActivity cash = launch(GetCashActivity.class, next);
        // The second tab is the cash history. Clicking a tab must move the pager to that index,
        // and clicking the first moves it back.
        ViewGroup tabs = (ViewGroup) cash.findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) cash.findViewById(R.id.pager);
        assertEquals("提现历史", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        tabs.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void theAlarmAndHotlineRowsAskThenCallTheNumberShown() throws Exception {
        openTab(R.id.more);
        // Each entry lists the clickable row, the view holding its number and the view holding its
        // title, which the dialog must repeat.
        int[][] rows = {{R.id.callCop, R.id.tv_callCop, R.id.title_callCop},
                {R.id.driverHotLine, R.id.tv_driverHotLine, R.id.title_hotline}};
        for (int[] row : rows) {
            String number = text(main, row[1]);
            main.findViewById(row[0]).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(text(main, row[2]), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
            assertEquals(number, ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
            dialog.findViewById(R.id.call).performClick();
            Intent call = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:" + number, call.getData().toString());
            // The dialog must be closed once the call has started.
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void theMessageTabKeepsExactlyOneTabCheckedWithItsLine() throws Exception {
        openTab(R.id.message);
        assertNotNull(((ListView) main.findViewById(R.id.listview)).getAdapter());
        int[][] tabs = {{R.id.all, R.id.line_all}, {R.id.msg1, R.id.line_msg1}, {R.id.msg2, R.id.line_msg2}};
        // Opens on "all"; then each click leaves only the clicked tab checked and underlined.
        for (int pick : new int[]{-1, 2, 1, 0}) {
            if (pick >= 0) {
                main.findViewById(tabs[pick][0]).performClick();
            }
            for (int i = 0; i < tabs.length; i++) {
                // A pick of -1 stands for the opening state with no click, so max(pick, 0) expects
                // tab 0. After pick 2, for example, only msg2 is checked and only line_msg2 is
                // VISIBLE; the others are INVISIBLE.
                boolean on = i == Math.max(pick, 0);
                assertEquals(on, ((CompoundButton) main.findViewById(tabs[i][0])).isChecked());
                assertEquals(on ? View.VISIBLE : View.INVISIBLE, main.findViewById(tabs[i][1]).getVisibility());
            }
        }
    }

    private void openTab(int tab) throws Exception {
        signIn();
        main = launch(MainActivity.class);
        main.findViewById(tab).performClick();
        // Idling runs the work the tab click posted before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String head(Activity activity) {
        return text(activity, R.id.tv_head);
    }

    /** Scrolls the list to its end, which asks for the next page after two seconds. */
    static void scrollToEnd(ListView list) {
        // The drag starts 10 px above the bottom and moves 2000 px up. The 2100 ms idle covers the
        // two-second delay before the next page is requested.
        drag(list, list.getHeight() - 10, -2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    /** Scrolls the list to its top and pulls it down past the spinner's mark. */
    static void pullToRefresh(ListView list) throws Exception {
        // The first drag, 2000 px down on the list, only brings it to its top. The second drag,
        // 600 px on the parent refresh layout, is the pull itself.
        drag(list, 10, 2000);
        ViewGroup refresh = (ViewGroup) list.getParent();
        drag(refresh, 10, 600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Robolectric draws no frames, so the spinner's animation end, which starts the refresh, is
        // delivered here as a drawn frame would.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // The spinner is whichever child of the refresh layout is not the list. The 2000 ms
        // afterwards lets the reload finish.
        end.invoke(refresh.getChildAt(0) == list ? refresh.getChildAt(1) : refresh.getChildAt(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    /** A finger drag from y to y + dy, as the touch screen delivers it. */
    static void drag(View view, float y, float dy) {
        long t = SystemClock.uptimeMillis();
        // Touches at the horizontal centre. With dy at -2000, each of the 20 moves goes 100 px
        // further, 16 ms apart, and the up lands on the final point at t + 336 ms.
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y + dy * i / 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 21 * 16, MotionEvent.ACTION_UP, x, y + dy, 0));
    }
}
