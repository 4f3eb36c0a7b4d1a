package tokens.versionx.tokens.Printing;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Started service that owns the printer WorkThread. Every result of the thread goes to every
 * registered handler.
 */
public class DrawerService extends Service {

    public static WorkThread workThread;
    private static final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public static void addHandler(Handler handler) {
        handlers.add(handler);
    }

    public static void delHandler(Handler handler) {
        handlers.remove(handler);
    }

    static void send(int what, int arg1, Object obj) {
        for (Handler h : handlers) {
            h.obtainMessage(what, arg1, 0, obj).sendToTarget();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A thread whose looper has quit is replaced too.
        if (workThread == null || !workThread.isAlive()) {
            workThread = new WorkThread();
            workThread.start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
