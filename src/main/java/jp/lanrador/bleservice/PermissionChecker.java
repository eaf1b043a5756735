/*
 * Checks whether the app's manifest declares every permission of a chosen group. The declared list
 * comes from PackageManager, and each entry found in the group's list is counted. This looks at
 * declarations only, not at whether the user has granted them at runtime.
 */
package jp.lanrador.bleservice;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.lanrador.util.Logger;

/**
 * This class checks {@link android.Manifest.permission} based on the {@link jp.lanrador.bleservice.PermissionChecker.PermissionGroup}
 */
public class PermissionChecker {
    /**
     * Returns null when the package lookup fails. Android also leaves requestedPermissions null
     * when the manifest declares no permissions.
     */
    public static String[] getRequestedPermissions(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return packageInfo.requestedPermissions;
    }

    /**
     * チェック監視を行うグループを選ぶ
     */
    public enum PermissionGroup {
        /**
         * Each call to getPermissions builds a new array, so callers can change the result without
         * affecting the group.
         */
        START {
            @Override
            public String[] getPermissions() {
                return new String[]{
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION};
            }
        },
        OPTIMIZATION_MODE {
            @Override
            public String[] getPermissions() {
                return new String[]{
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.CHANGE_WIFI_STATE,
                };
            }
        },
        /**
         * Needs only network access.
         */
        LANRADOR_UUID {
            @Override
            public String[] getPermissions() {
                return new String[]{
                        Manifest.permission.INTERNET
                };
            }
        };

        public abstract String[] getPermissions();
    }

    public static boolean hasPermissions(Context context, PermissionGroup group) {
        String[] permissions = getRequestedPermissions(context);
        // No declared list, whether from a failed lookup or an empty manifest, means the group is
        // not satisfied.
        if (permissions == null) return false;

        List<String> hasRequests = new ArrayList<>();
        List<String> requirements = Arrays.asList(group.getPermissions());
        for (String permission : permissions) {
            if (requirements.contains(permission)) {
                Logger.log("hasRequests:" + permission);
                hasRequests.add(permission);
            }
        }

        // True only when the match count equals the group size. For example, START lists six
        // permissions; a manifest missing ACCESS_COARSE_LOCATION gives five matches, so the result
        // is false.
        return requirements.size() == hasRequests.size();
    }
}
