/*
 * Contract for pushing a badge count to a launcher component, failing with BadgeException, and
 * listing supported launchers.
 */
package m.badge;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface Badger {


    /**
     * 发送角标
     */
    void executeBadge(Context context, ComponentName componentName, int badgeCount) throws BadgeException;

    /**
     * 获取支持的桌面列表
     */
    List<String> getSupportLaunchers();

}
