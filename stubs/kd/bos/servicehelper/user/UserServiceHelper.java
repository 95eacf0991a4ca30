// Stand-in for the host platform: the signed-in user.
package kd.bos.servicehelper.user;

/**
 * 用户服务
 */
public class UserServiceHelper {
    private static long currentUserId;

    public static long getCurrentUserId() {
        return currentUserId;
    }

    /**
     * 登录：设置当前用户
     */
    public static void signIn(long userId) {
        currentUserId = userId;
    }
}
