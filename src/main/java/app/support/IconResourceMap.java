/*
 * Maps fixed icon name strings to integer ids and returns one default id for any name not in the
 * table.
 */
package app.support;

import java.util.HashMap;
import java.util.Map;

public class IconResourceMap {
    /**
     * Filled once in the constructor; each instance builds its own copy of the same table.
     */
    Map<String, Integer> iconIds = new HashMap<String, Integer>();

    public IconResourceMap() {
        iconIds.put("hfyd_icon", 2131099916);
        iconIds.put("dyd_icon", 2131099899);
        iconIds.put("sf_icon", 2131100093);
        iconIds.put("cf_icon", 2131099866);
        iconIds.put("scjg_icon", 2131100086);
        iconIds.put("qqhm_icon", 2131100073);
        iconIds.put("zkhm_icon", 2131100127);

        iconIds.put("ccbj_icon", 2131099865);
        iconIds.put("dsggps_icon", 2131099896);

        iconIds.put("dskgps_icon", 2131099897);
        iconIds.put("dssc_icon", 2131099898);
        iconIds.put("gbgz_icon", 2131099910);
        iconIds.put("kqgz_icon", 2131099984);
        iconIds.put("hfcc_icon", 2131099915);
        iconIds.put("jtth_icon", 2131099982);
        iconIds.put("sos_icon", 2131100097);

        iconIds.put("xmms_icon", 2131100122);
        iconIds.put("yccq_icon", 2131100123);
        iconIds.put("ycgj_icon", 2131100124);
        iconIds.put("gzms_icon", 2131099913);
        iconIds.put("lxjh_icon", 2131099998);
        iconIds.put("audio_icon", 2131099999);
        iconIds.put("yyjh_icon", 2131100125);
        iconIds.put("znms_icon", 2131100128);
        iconIds.put("zdbj_icon", 2131100126);

        iconIds.put("dcgzsz_icon", 2131099890);
        iconIds.put("kjjgsz_icon", 2131099983);
    }

    /**
     * Checking containsKey first means get never returns null here, so the Integer unboxes without
     * throwing. Unknown names, and null (which HashMap accepts as a key), fall through to the
     * default id.
     */
    public int getResourceId(String iconName) {
        if (iconIds.containsKey(iconName))
            return iconIds.get(iconName);

        // fallback icon
        return 2131100032;
    }
}
