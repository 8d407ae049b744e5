/*
 * Robolectric tests that check the app's resource constants and resource files against each other.
 * Each R constant must resolve back to its own name, and nothing may resolve just past the highest
 * one. Values, styles, drawables, animations, strings and the raw file must load with sensible
 * contents. Layout-wide tests share inflateEveryLayout, which inflates each layout in R.layout,
 * flattens every tree (expanding ViewStubs) into one list, fills text views and lays each root out
 * on a 480 by 800 area. That lets later checks read parents, ids and positions. The values helper
 * reads one R inner class's int constants by reflection.
 */
package com.nd.ndbg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * All tests share this application context and its Resources; nothing here changes resource
     * state between tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    @Test
    public void everyConstantOfRNamesItsResourceAndNoneStandsPastTheLast() throws Exception {
        // getClasses returns R's public member classes, so each resource type (string, id, layout
        // and so on) is walked in turn.
        for (Class<?> type : R.class.getClasses()) {
            int last = 0;
            for (Field field : type.getFields()) {
                // R constants are static, so a null receiver is enough for getInt.
                int value = field.getInt(null);
                assertEquals("com.nd.ndbg:" + type.getSimpleName() + "/" + field.getName(),
                        res.getResourceName(value));
                last = Math.max(last, value);
            }
            // One above the highest constant of a type must not resolve, or the table holds an
            // entry R does not name; a type with no fields is skipped.
            if (last != 0) {
                assertMissing(last + 1);
            }
        }
        // Two fixed IDs are checked the same way; assertMissing passes only if they do not
        // resolve.
        assertMissing(0x7f010000);
        assertMissing(0x7f0b0000);
    }

    @Test
    public void valuesImagesAnimationsAndTheRawFileLoad() throws Exception {
        for (int color : values(R.color.class)) {
            // The color value is discarded; the check is only that lookup does not throw.
            res.getColor(color, null);
        }
        for (int dimen : values(R.dimen.class)) {
            // A zero or negative dimension fails here.
            assertTrue(res.getDimension(dimen) > 0);
        }
        int[] styled = {android.R.attr.windowNoTitle, android.R.attr.textSize, android.R.attr.textColor,
                android.R.attr.padding, android.R.attr.layout_width, android.R.attr.layout_margin,
                android.R.attr.layout_marginLeft};
        for (int style : values(R.style.class)) {
            Resources.Theme theme = res.newTheme();
            theme.applyStyle(style, true);
            // getIndexCount counts only the attributes in styled that the theme gives a value, so
            // a style that sets none of the seven fails.
            assertTrue(res.getResourceName(style), theme.obtainStyledAttributes(styled).getIndexCount() > 0);
        }
        for (int drawable : values(R.drawable.class)) {
            assertNotNull(res.getDrawable(drawable, null));
        }
        for (int anim : values(R.anim.class)) {
            assertNotNull(AnimationUtils.loadAnimation(context, anim));
        }
        try (InputStream raw = res.openRawResource(R.raw.nd_res)) {
            // The raw file is expected to be empty, so its first read returns end of stream.
            assertEquals(-1, raw.read());
        }
    }

    @Test
    public void everyStringHasTextAndTheApplicationIsLabelledWithAppName() throws Exception {
        for (Field field : R.string.class.getFields()) {
            String text = res.getString(field.getInt(null));
            assertFalse(field.getName(), text.trim().isEmpty());
            // Matches names ending in _format or _fmt, with an optional digit and suffix, such as
            // msg_fmt2_short. Their text must then hold %s, %d or a positional form such as %1$s.
            if (field.getName().matches(".*_(format|fmt)\\d?(_.*)?")) {
                assertTrue(field.getName() + ": " + text, text.matches(".*%(\\d\\$)?[sd].*"));
            }
        }
        // The label the package manager reports for the application must equal app_name.
        assertEquals(res.getString(R.string.app_name),
                context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
    }

    @Test
    public void everyLayoutInflatesAndEveryIdButThoseOfIdsXmlStandsInOne() throws Exception {
        Set<Integer> found = new HashSet<>();
        for (View view : inflateEveryLayout()) {
            found.add(view.getId());
        }
        // These four ids must appear in no inflated view, and every other id must appear in at
        // least one.
        List<Integer> idsXml = Arrays.asList(R.id.nd3_left_btn_id, R.id.nd3_right_btn_id,
                R.id.nd3_title_txt_id, R.id.nd3_title_progress_bar_id);
        for (int id : values(R.id.class)) {
            // The != acts as exclusive or: an id that is both found and listed gives true != true,
            // which is false, so the test fails; an id that is neither found nor listed fails the
            // same way.
            assertTrue(res.getResourceName(id), found.contains(id) != idsXml.contains(id));
        }
    }

    @Test
    public void everyChoiceOfAGroupChecksAndEveryRadioButtonStandsInAGroup() throws Exception {
        for (View view : inflateEveryLayout()) {
            if (view instanceof RadioButton) {
                assertTrue(res.getResourceName(view.getId()), view.getParent() instanceof RadioGroup);
            }
            if (view instanceof RadioGroup) {
                RadioGroup group = (RadioGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View choice = group.getChildAt(i);
                    // RadioButton is a Button, so each choice is clicked and must become the
                    // group's checked id; a click that leaves another button checked fails.
                    if (choice instanceof Button) {
                        choice.performClick();
                        assertEquals(res.getResourceName(choice.getId()), choice.getId(),
                                group.getCheckedRadioButtonId());
                    }
                }
            }
        }
    }

    @Test
    public void barsThatShowAPercentKeepTheProgressSetOnThem() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View update = inflater.inflate(R.layout.tq_update, null);
        View copy = inflater.inflate(R.layout.tq_copyresfiles, null);
        View download = inflater.inflate(R.layout.nd3_progressbar, null);
        for (ProgressBar bar : Arrays.asList(update.<ProgressBar>findViewById(R.id.ap_progressrateview),
                copy.<ProgressBar>findViewById(R.id.ap_copyprogressBar),
                copy.<ProgressBar>findViewById(R.id.ap_copyprogressDetailBar),
                copy.<ProgressBar>findViewById(R.id.ap_progressBardetail),
                download.<ProgressBar>findViewById(R.id.nd3_progressBarHorizontal))) {
            // setProgress clamps to the bar's max, so a bar with max 30 would report 30 and fail.
            bar.setProgress(40);
            assertEquals(res.getResourceName(bar.getId()), 40, bar.getProgress());
        }
    }

    @Test
    public void noTwoViewsOfARelativeLayoutCoverEachOther() throws Exception {
        for (View view : inflateEveryLayout()) {
            if (view instanceof RelativeLayout) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View a = group.getChildAt(i);
                    // j < i visits each unordered pair once and never compares a view with itself.
                    for (int j = 0; j < i; j++) {
                        View b = group.getChildAt(j);
                        // Rect.intersects uses strict comparisons, so views that only share an
                        // edge do not count as covering.
                        assertFalse(res.getResourceName(a.getId()) + " covers " + res.getResourceName(b.getId()),
                                Rect.intersects(bounds(a), bounds(b)));
                    }
                }
            }
        }
    }

    @Test
    public void theHorizontalSliderKeepsItsHandleAtTheSide() {
        View slider = LayoutInflater.from(context).inflate(R.layout.nd_softpromotion_slider_h, null);
        layOut(slider);
        View handle = slider.findViewById(R.id.nd_handle);
        // The handle's right edge must sit on the full 480 width, and its bottom must stay above
        // the 800 height.
        assertEquals(480, handle.getRight());
        assertTrue(handle.getBottom() < 800);
    }

    @Test
    public void typedFieldsTakeTextAndAutoLoginHasOneCheckBox() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View info = inflater.inflate(R.layout.nd3_more_info, null);
        // onCheckIsTextEditor is true for editable fields such as EditText, so both fields must
        // accept typed text.
        assertTrue(info.findViewById(R.id.nd3_more_info_real_name).onCheckIsTextEditor());
        assertTrue(info.findViewById(R.id.nd3_more_info_address).onCheckIsTextEditor());
        for (int layout : new int[] {R.layout.nd3_account_login_land, R.layout.nd3_account_login_portrait}) {
            View login = inflater.inflate(layout, null);
            ViewGroup row = login.findViewById(R.id.nd3_account_login_autologin);
            // indexOfChild is at least zero only when the checkbox is a direct child of the
            // autologin row in both orientations.
            assertTrue(row.indexOfChild(login.findViewById(R.id.nd3_account_login_is_autologin)) >= 0);
        }
    }

    private List<View> inflateEveryLayout() throws IllegalAccessException {
        LayoutInflater inflater = LayoutInflater.from(context);
        List<View> views = new ArrayList<>();
        for (int layout : values(R.layout.class)) {
            // With a null parent, the root's layout params from XML are not applied, so layOut's
            // exact specs decide its size.
            View root = inflater.inflate(layout, null);
            int from = views.size();
            collect(root, views);
            // Only the views added for this layout are filled, so views from earlier layouts keep
            // their text.
            for (View view : views.subList(from, views.size())) {
                // Giving every TextView text keeps wrap_content views from measuring to zero, so
                // the overlap check sees real sizes.
                if (view instanceof TextView) {
                    ((TextView) view).setText("text");
                }
            }
            // Layout runs after collect because expanding a ViewStub swaps it for its inflated
            // content in the tree.
            layOut(root);
        }
        return views;
    }

    private static void layOut(View root) {
        // EXACTLY forces the root to 480 by 800 whatever its own size attributes say.
        root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private static void collect(View view, List<View> views) {
        views.add(view);
        // Inflating the stub replaces it in its parent and returns the new view. The stub itself
        // stays in the list, now detached, and its contents are walked instead.
        if (view instanceof ViewStub) {
            collect(((ViewStub) view).inflate(), views);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), views);
            }
        }
    }

    private static Rect bounds(View view) {
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    private void assertMissing(int id) {
        try {
            // fail throws AssertionError, which this catch does not take; only a NotFoundException
            // from the lookup lets the check pass.
            fail(res.getResourceName(id) + " stands past R");
        } catch (Resources.NotFoundException expected) {
        }
    }

    private static int[] values(Class<?> type) throws IllegalAccessException {
        Field[] fields = type.getFields();
        int[] values = new int[fields.length];
        // The order of getFields is unspecified, so callers use the array only for iteration.
        for (int i = 0; i < fields.length; i++) {
            values[i] = fields[i].getInt(null);
        }
        return values;
    }
}
