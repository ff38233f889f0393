/*
 * Drives the main screen's map, the driver list and one driver's detail against the test server.
 * It checks what the app drew by reading the Baidu map's overlays and map status. Most tests start
 * from mainWithTheNearbyDriver, which leaves exactly one marker on the map. Later steps move the
 * fix, change driver 2's state through server calls and advance the clock, then wait for the map
 * to catch up. Stopping the server reaches the error paths, so it comes last in each test here.
 */
package com.teltazo.tcgooutdriver;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.teltazo.tcgooutdriver.Map.DriverDetailActivity;
import com.teltazo.tcgooutdriver.Map.DriverListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The map tab: nearby drivers on the map, their list, one driver's detail and the call. */
public class MapTabTest extends AppTestBase {

    @Test
    public void eachFixMovesTheMapAndShowsTheDriversAroundByState() throws Exception {
        // The marker stands at the driver's latitude 39.915, while the map centre follows the
        // device fix. The two checks therefore tell the driver's position and the camera apart.
        MainActivity main = mainWithTheNearbyDriver();
        BaiduMap map = map(main);
        assertEquals(39.915, ((MarkerOptions) map.getOverlays().get(0)).getPosition().latitude, 1e-9);
        assertEquals(LAT, map.getMapStatus().target.latitude, 1e-9);

        // Driver 2 takes an order: the next fix shows him busy.
        final Bitmap free = icon(map);
        call("CreateOrder", "TypeId", 1, "DrivingId", "2", "UserMobile", "13912345678", "sLng", LNG, "sLat", LAT);
        // The new fix is 0.001 degrees north of the first. Once 30 seconds pass, the map centre
        // must sit there, which shows that each fix moves the map.
        fix(LAT + 0.001, LNG);
        advance(30_000);
        assertEquals(LAT + 0.001, map.getMapStatus().target.latitude, 1e-9);
        waitFor("the busy icon", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !icon(map).sameAs(free);
            }
        });

        // Panning to an unrelated point first means the locate tap can only pass by re-centring on
        // the last fix, LAT + 0.001.
        map.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(31.2, 121.5)));
        main.findViewById(R.id.loc).performClick();
        assertEquals(LAT + 0.001, map.getMapStatus().target.latitude, 1e-9);

        // With the server gone, the next refresh must remove every marker rather than keep stale
        // drivers. It must also show the HTTP error text.
        server.stop();
        advance(30_000);
        waitFor("the markers cleared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.getOverlays().isEmpty();
            }
        });
        assertEquals(context().getString(R.string.httpErrorLog), lastToast());
    }

    @Test
    public void theListShowsTheDriversAndADriverCanBeCalled() throws Exception {
        MainActivity main = mainWithTheNearbyDriver();
        BaiduMap map = map(main);
        // The list tap starts DriverListActivity, and the started intent is launched by hand so
        // the driver data the main screen put in it reaches the list.
        main.findViewById(R.id.list).performClick();
        DriverListActivity list = launch(DriverListActivity.class, waitForStart(main));
        ListView rows = (ListView) list.findViewById(R.id.listview);
        View row = rows.getChildAt(0);
        // One row is expected, for the single nearby driver: name, distance, order count, driving
        // age and a full five-star rating.
        assertEquals(1, rows.getCount());
        assertEquals("李师傅", text(row, R.id.DriverName));
        assertEquals("距离：0.89公里", text(row, R.id.miles));
        assertEquals("代驾：0次 驾龄：5年", text(row, R.id.info));
        assertEquals(5f, ((RatingBar) row.findViewById(R.id.rating)).getRating(), 0);

        // The detail loads after it opens, so the test waits on the driving age before reading the
        // other texts.
        shadowOf(rows).performItemClick(0);
        final DriverDetailActivity detail = launch(DriverDetailActivity.class, waitForStart(list));
        waitFor("the driver's detail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(detail.getWindow().getDecorView(), R.id.driveAge).equals("5年");
            }
        });
        // Name and phone share one view, joined by a carriage return.
        assertEquals("李师傅\r13800000002", text(detail.getWindow().getDecorView(), R.id.driverName));
        assertEquals("距离0.89公里", text(detail.getWindow().getDecorView(), R.id.distance));
        detail.findViewById(R.id.callHim).performClick();
        // The call button first shows a dialog with the number. Only the dialog's call button
        // starts the ACTION_CALL intent with a tel: URI.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("13800000002", text(dialog.getWindow().getDecorView(), R.id.tv_content));
        dialog.findViewById(R.id.call).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000002", call.getDataString());
    }

    @Test
    public void withNoDriverAroundTheListSaysSo() throws Exception {
        signIn();
        final MainActivity main = launch(MainActivity.class);
        // No fix: the map asks about (0, 0), where no driver is, and the server answers null.
        advance(1000);
        // With no driver found, the data extra is the literal text "null". That makes the list
        // show its empty view and hide the refresh layout.
        main.findViewById(R.id.list).performClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals("null", sent.getStringExtra("data"));
        DriverListActivity list = launch(DriverListActivity.class, sent);
        assertEquals(View.VISIBLE, list.findViewById(R.id.noDriver).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.refreshLayout).getVisibility());

        // Driver 2 shows once there is a fix, and leaves the map and the list when he goes off duty.
        fix(LAT, LNG);
        final BaiduMap map = map(main);
        waitFor("the nearby driver", () -> map.getOverlays().size() == 1);
        // CloseWork takes driver 2 off duty. A further fix plus 30 seconds is needed before the
        // map asks again and drops his marker.
        call("CloseWork", "DrivingId", "2", "Lng", LNG, "Lat", LAT);
        fix(LAT + 0.001, LNG);
        advance(30_000);
        waitFor("the markers cleared", () -> map.getOverlays().isEmpty());
        main.findViewById(R.id.list).performClick();
        assertEquals("null", shadowOf(main).getNextStartedActivity().getStringExtra("data"));
    }

    @Test
    public void aRefusedOrFailedDriverDetailClosesTheDialogAndSaysWhy() throws Exception {
        signIn();
        // The server refuses driver id 99, so the detail screen must show the server's message and
        // close its loading dialog.
        Intent intent = new Intent(context(), DriverDetailActivity.class).putExtra("driverid", 99);
        launch(DriverDetailActivity.class, intent);
        waitForToast("司机99不存在");
        assertLoadingClosed();

        // The same intent is launched again with the server stopped, so this pass covers the
        // failed request instead of the refused one.
        server.stop();
        launch(DriverDetailActivity.class, intent);
        waitForToast(context().getString(R.string.httpErrorLog));
        assertLoadingClosed();
    }

    /** Signs in, fixes the position and opens the main screen once driver 2 is on the map. */
    private MainActivity mainWithTheNearbyDriver() throws Exception {
        // The fix is set before launch so the map's first request already carries the driver's
        // area. The wait for one overlay makes every caller start from a drawn marker.
        signIn();
        fix(LAT, LNG);
        MainActivity main = launch(MainActivity.class);
        final BaiduMap map = map(main);
        waitFor("the nearby driver", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.getOverlays().size() == 1;
            }
        });
        return main;
    }

    private BaiduMap map(MainActivity main) {
        // The MapView is not found by id. It is taken as the first child of the mapLayout
        // container.
        return ((MapView) ((ViewGroup) main.findViewById(R.id.mapLayout)).getChildAt(0)).getMap();
    }

    private Bitmap icon(BaiduMap map) {
        // Reads the first overlay only, which in these tests is the one driver's marker.
        return ((MarkerOptions) map.getOverlays().get(0)).getIcon().getBitmap();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
