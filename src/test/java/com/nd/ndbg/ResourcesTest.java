package com.nd.ndbg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import java.io.InputStream;
import java.lang.reflect.Field;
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
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    @Test
    public void everyConstantOfRNamesItsResourceAndNoneStandsPastTheLast() throws Exception {
        for (Class<?> type : R.class.getClasses()) {
            int last = 0;
            for (Field field : type.getFields()) {
                int value = field.getInt(null);
                assertEquals("com.nd.ndbg:" + type.getSimpleName() + "/" + field.getName(),
                        res.getResourceName(value));
                last = Math.max(last, value);
            }
            if (last != 0) {
                assertMissing(last + 1);
            }
        }
        assertMissing(0x7f010000);
        assertMissing(0x7f0b0000);
    }

    @Test
    public void valuesImagesAnimationsAndTheRawFileLoad() throws Exception {
        for (int color : values(R.color.class)) {
            res.getColor(color, null);
        }
        for (int dimen : values(R.dimen.class)) {
            assertTrue(res.getDimension(dimen) > 0);
        }
        int[] styled = {android.R.attr.windowNoTitle, android.R.attr.textSize, android.R.attr.textColor,
                android.R.attr.padding, android.R.attr.layout_width, android.R.attr.layout_margin,
                android.R.attr.layout_marginLeft};
        for (int style : values(R.style.class)) {
            Resources.Theme theme = res.newTheme();
            theme.applyStyle(style, true);
            assertTrue(res.getResourceName(style), theme.obtainStyledAttributes(styled).getIndexCount() > 0);
        }
        for (int drawable : values(R.drawable.class)) {
            assertNotNull(res.getDrawable(drawable, null));
        }
        for (int anim : values(R.anim.class)) {
            assertNotNull(AnimationUtils.loadAnimation(context, anim));
        }
        try (InputStream raw = res.openRawResource(R.raw.nd_res)) {
            assertEquals(-1, raw.read());
        }
    }

    @Test
    public void everyStringHasTextAndTheApplicationIsLabelledWithAppName() throws Exception {
        for (Field field : R.string.class.getFields()) {
            String text = res.getString(field.getInt(null));
            assertFalse(field.getName(), text.trim().isEmpty());
            if (field.getName().matches(".*_(format|fmt)\\d?(_.*)?")) {
                assertTrue(field.getName() + ": " + text, text.matches(".*%(\\d\\$)?[sd].*"));
            }
        }
        assertEquals(res.getString(R.string.app_name),
                context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
    }

    @Test
    public void everyLayoutInflatesAndEveryIdButThoseOfIdsXmlStandsInOne() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(context);
        Set<Integer> found = new HashSet<>();
        for (int layout : values(R.layout.class)) {
            collectIds(inflater.inflate(layout, null), found);
        }
        List<Integer> idsXml = Arrays.asList(R.id.nd3_left_btn_id, R.id.nd3_right_btn_id,
                R.id.nd3_title_txt_id, R.id.nd3_title_progress_bar_id);
        for (int id : values(R.id.class)) {
            assertTrue(res.getResourceName(id), found.contains(id) != idsXml.contains(id));
        }
    }

    private static void collectIds(View view, Set<Integer> found) {
        found.add(view.getId());
        if (view instanceof ViewStub) {
            found.add(((ViewStub) view).inflate().getId());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectIds(group.getChildAt(i), found);
            }
        }
    }

    private void assertMissing(int id) {
        try {
            fail(res.getResourceName(id) + " stands past R");
        } catch (Resources.NotFoundException expected) {
        }
    }

    private static int[] values(Class<?> type) throws IllegalAccessException {
        Field[] fields = type.getFields();
        int[] values = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = fields[i].getInt(null);
        }
        return values;
    }
}
