/*
 * Checks that every public field of DimenResources holds a resource id whose entry name equals the
 * field's name and whose type is dimen, and that three of those ids read back known values.
 */
package app.dimens;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DimenResourcesTest {
    private final Resources resources = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void everyIdResolvesToTheDimenOfItsName() throws Exception {
        Field[] fields = DimenResources.class.getFields();
        // This pins the field count, so adding or removing an id fails here until the number is
        // changed.
        assertEquals(344, fields.length);
        for (Field field : fields) {
            int id = field.getInt(null);
            assertEquals(field.getName(), resources.getResourceEntryName(id));
            assertEquals(field.getName(), "dimen", resources.getResourceTypeName(id));
        }
    }

    @Test
    public void dimensionsAndFloatsReadBackTheirValues() {
        assertEquals(16f, resources.getDimension(DimenResources.abc_action_bar_content_inset_material), 0f);
        assertEquals(4f, resources.getDimension(DimenResources.compat_button_inset_horizontal_material), 0f);
        // A delta of 0f demands exact equality; getFloat only reads a dimen stored as a float
        // value.
        assertEquals(0.30f, resources.getFloat(DimenResources.abc_disabled_alpha_material_dark), 0f);
    }
}
