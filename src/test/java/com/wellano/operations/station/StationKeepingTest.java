/*
 * Robolectric tests of the station administrator's screens for qualifications, equipment and
 * accessories, run against StationTest's stub server. Each test logs in as station administrator
 * 13800000001, then goes from a list screen to its add or detail screen using StationTest's
 * helpers (click, type, choose, today, message, answer). Rows are read back as their visible texts
 * joined by spaces, so each assertion matches one whole row at once. After each add, the list must
 * reload with one more row, whether it learns of the add from the returned result or on resume.
 */
package com.wellano.operations.station;

import static com.wellano.operations.station.StationTest.answer;
import static com.wellano.operations.station.StationTest.choose;
import static com.wellano.operations.station.StationTest.click;
import static com.wellano.operations.station.StationTest.login;
import static com.wellano.operations.station.StationTest.message;
import static com.wellano.operations.station.StationTest.text;
import static com.wellano.operations.station.StationTest.today;
import static com.wellano.operations.station.StationTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellano.operations.OperationsApplication;
import com.wellano.operations.R;
import com.wellano.operations.TestSupport;
import com.wellano.operations.activity.AccessoriesActivity;
import com.wellano.operations.activity.AddQualificationActivity;
import com.wellano.operations.activity.EquipmentActivity;
import com.wellano.operations.activity.QualificationActivity;
import com.wellano.operations.model.equipment.Equipment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The station's qualifications, equipment and accessories, kept by its administrator. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StationKeepingTest {

    @Before
    public void setUp() throws Exception {
        // The shared server field lets StationTest's helpers and this class use the same stub
        // server.
        StationTest.server = TestSupport.prepare();
        login("13800000001");
    }

    /** The texts of the list's row, one after the other. */
    static String row(RecyclerView list, int index) {
        // Gives, for example, "a b c" for a row whose visible TextViews read a, b and c; the
        // trailing space is trimmed off.
        StringBuilder out = new StringBuilder();
        collect(list.getChildAt(index), out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        // Hidden TextViews are skipped, and a TextView is never searched further as a group.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup && !(view.getId() == com.yanzhenjie.recyclerview.swipe.R.id.swipe_right)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Taps the row's own view (inside the swipe menu's frame when the list has menus). */
    static void tap(RecyclerView list, int index) {
        // In a swipe list each row is a menu layout; its content frame's first child holds the
        // item's click listener, while a plain list row is clicked itself.
        View row = list.getChildAt(index), content = row.findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_content);
        (content == null ? row : ((ViewGroup) content).getChildAt(0)).performClick();
        // Idling lets the click's activity start be recorded before the caller reads it.
        StationTest.idle();
    }

    // ---- 6. qualifications ----

    @Test
    public void qualificationIsAddedAndATappedOneOpensReadOnly() throws Exception {
        Activity screen = Robolectric.buildActivity(QualificationActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.qualification_list);
        // The list starts with the two qualifications on the server.
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        assertEquals("危险化学品经营许可证 审核通过", row(list, 0));
        // The add screen is built from the recorded intent, because Robolectric does not launch
        // started activities.
        click(screen, R.id.qualification_add);
        ActivityController<AddQualificationActivity> addScreen = Robolectric.buildActivity(
                AddQualificationActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        // Waits until the qualification types are cached under "QualType", so the name picker has
        // items to offer.
        TestSupport.waitFor(() -> OperationsApplication.getApplication().getAppConfig().read("QualType") != null);
        // Submitting with no photo is refused by a message dialog.
        click(addScreen.get(), R.id.addqualification_button);
        assertEquals("资质照片不能为空", message());
        answer(R.id.basisdialog_buttonleft);
        // the photo from the camera, after the system rebuilt the screen
        choose(addScreen.get(), R.id.addqualification_image, 0);
        Activity add = TestSupport.cameraAnswersRebuiltScreen(addScreen);
        TestSupport.waitFor(() -> TestSupport.shotByCamera(add.findViewById(R.id.addqualification_image)));
        // Picks the third qualification type, index 2.
        choose(add, R.id.addqualification_name, 2);
        type(add, R.id.addqualification_fazhengjigou, "广州市消防救援支队");
        today(add, R.id.addqualification_fazhengriqi);
        today(add, R.id.addqualification_daoqiriqi);
        type(add, R.id.addqualification_zhengshubianhao, "XF-2024-0003");
        // Replaces the camera shot with a green gallery picture before submitting.
        StationTest.photo(add, R.id.addqualification_image, Color.GREEN);
        click(add, R.id.addqualification_button);
        TestSupport.waitFor(() -> message().equals("添加资质成功"));
        answer(R.id.basisdialog_buttonleft);
        assertTrue(add.isFinishing());
        // Hands the add screen's result back to the list screen, which reloads and shows the new
        // row last.
        shadowOf(screen).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
        TestSupport.waitFor(() -> list.getChildCount() == 3);
        assertEquals("消防安全检查合格证 提交审核中", row(list, 2));

        // A tapped existing qualification opens the same form, filled in and with its fields
        // disabled.
        tap(list, 0);
        Activity shown = TestSupport.next(screen);
        assertEquals("危险化学品经营许可证", text(shown, R.id.addqualification_name));
        assertEquals("WH-2018-0001", text(shown, R.id.addqualification_zhengshubianhao));
        assertFalse(shown.findViewById(R.id.addqualification_fazhengjigou).isEnabled());
        assertFalse(shown.findViewById(R.id.addqualification_zhengshubianhao).isEnabled());
    }

    // ---- 7. equipment ----

    @Test
    public void equipmentIsAddedAndATappedOneOpensItsAccessories() throws Exception {
        // The controller is kept so the screen can be paused and resumed later to reload its list.
        ActivityController<EquipmentActivity> controller = Robolectric.buildActivity(EquipmentActivity.class).setup();
        Activity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.equipment_list);
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        assertEquals("1号加油机 JYJ-001 2019-05-01", row(list, 0));
        click(screen, R.id.equipment_add);
        Activity add = TestSupport.next(screen);
        // An empty name is refused before any other field is checked.
        click(add, R.id.addequipment_button);
        assertEquals("设备名称不能为空", message());
        answer(R.id.basisdialog_buttonleft);
        type(add, R.id.addequipment_name, "3号加油机");
        // Picks the third brand, index 2, which the Equipment read back below reports as its brand
        // name.
        choose(add, R.id.addequipment_pinpai, 2);
        type(add, R.id.addequipment_xinghao_edittext, "四枪四油品");
        type(add, R.id.addequipment_chuchangbainhao, "JS-2024-0003");
        type(add, R.id.addequipment_shebeibianma, "JYJ-003");
        today(add, R.id.addequipment_caigouriqi);
        today(add, R.id.addequipment_baoxiuqi);
        type(add, R.id.addequipment_beizhu, "西侧加油岛");
        click(add, R.id.addequipment_button);
        TestSupport.waitFor(() -> message().equals("添加完成"));
        answer(R.id.basisdialog_buttonleft);
        assertTrue(add.isFinishing());
        // The equipment list reloads on resume rather than on a returned result, so pausing and
        // resuming is what brings in the new row.
        controller.pause().resume();
        TestSupport.waitFor(() -> list.getChildCount() == 3);
        // The row ends with the warranty date that today() wrote into the add form's text.
        assertEquals("3号加油机 JYJ-003 " + text(add, R.id.addequipment_baoxiuqi_text), row(list, 2));

        // Tapping the new row opens AccessoriesActivity, with the equipment passed as a Parcelable
        // extra.
        tap(list, 2);
        Activity accessories = TestSupport.next(screen);
        assertTrue(accessories instanceof AccessoriesActivity);
        Equipment equipment = accessories.getIntent().getParcelableExtra("AccessoriesActivity::Equipment");
        assertEquals("3号加油机 金石 JS-2024-0003", equipment.getName() + " " + equipment.getBrandName()
                + " " + equipment.getSerialNumber());
    }

    // ---- 8. accessories ----

    @Test
    public void accessoriesAreListedShownAndAdded() throws Exception {
        Activity equipment = Robolectric.buildActivity(EquipmentActivity.class).setup().get();
        RecyclerView equipmentList = equipment.findViewById(R.id.equipment_list);
        TestSupport.waitFor(() -> equipmentList.getChildCount() == 2);
        // Opens the accessories of the first equipment, which has two on the server.
        tap(equipmentList, 0);
        Activity screen = TestSupport.next(equipment);
        RecyclerView list = screen.findViewById(R.id.accessories_list);
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        // The first accessory opens its info screen with brand, part, code and warranty date.
        tap(list, 0);
        Activity info = TestSupport.next(screen);
        assertEquals("星海 流量计 LL-01 2020-05-01", text(info, R.id.accessoriesinfo_pinpai) + " "
                + text(info, R.id.accessoriesinfo_peijian) + " " + text(info, R.id.accessoriesinfo_peijianbianhao)
                + " " + text(info, R.id.accessoriesinfo_baoxiuqi_text));

        click(screen, R.id.accessories_add);
        Activity add = TestSupport.next(screen);
        type(add, R.id.addaccessories_pinpai, "星海");
        type(add, R.id.addaccessories_peijian, "油枪胶管");
        type(add, R.id.addaccessories_peijianbianhao, "JG-01");
        // Saving without the in-warranty choice is refused with a message dialog.
        click(add, R.id.addaccessories_save);
        assertEquals("是否和同保内不能为空", message());
        answer(R.id.basisdialog_buttonleft);
        // Index 0 of shifoubaonei is stored as sfbn "1", and index 1 of shengfengbaonei as sfsfwb
        // "0", as the server JSON checked below shows.
        choose(add, R.id.addaccessories_shifoubaonei, 0);
        choose(add, R.id.addaccessories_shengfengbaonei, 1);
        today(add, R.id.addaccessories_baoxiuqi);
        click(add, R.id.addaccessories_save);
        TestSupport.waitFor(() -> message().equals("添加成功"));
        answer(R.id.basisdialog_buttonleft);
        assertTrue(add.isFinishing());
        // Even a RESULT_CANCELED result makes the list reload and show the new accessory third.
        shadowOf(screen).receiveResult(add.getIntent(), Activity.RESULT_CANCELED, null);
        TestSupport.waitFor(() -> list.getChildCount() == 3);
        assertEquals("油枪胶管 JG-01 " + text(add, R.id.addaccessories_baoxiuqi_text), row(list, 2));
        // The stub server's JSON must hold the new accessory's fields in this exact order, tied to
        // equipment 1.
        assertTrue(TestSupport.stub("/stub/list.json?table=accessory").contains("\"brandName\":\"星海\",\"equipmentId\":\"1\","
                + "\"name\":\"油枪胶管\",\"warrantyPeriod\":\"" + text(add, R.id.addaccessories_baoxiuqi_text)
                + "\",\"code\":\"JG-01\",\"sfbn\":\"1\",\"sfsfwb\":\"0\""));
    }
}
