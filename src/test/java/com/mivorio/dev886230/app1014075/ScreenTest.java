package com.mivorio.dev886230.app1014075;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;

/** What the screens' tests share: the host, the screen, and a user's taps on it. */
abstract class ScreenTest<A extends Activity> {
    AppHost host;
    ActivityController<A> controller;
    A screen;

    @After
    public void closeScreenAndHost() {
        // The screen goes through pause, stop and destroy in lifecycle order before its host
        // stops. Both fields must be set, or this throws.
        controller.pause().stop().destroy();
        host.stop();
    }

    RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    AudioService service() {
        return host.get(AudioService.class);
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        // Lets work started by the click finish before the test asserts.
        host.settle();
    }

    /** Opens the row's context menu, picks the item with the given title and lets the app settle. */
    void contextItem(int index, int titleId) {
        pickContextItem(index, titleId);
        host.settle();
    }

    /** Opens the row's context menu and picks the item with the given title. */
    void pickContextItem(int index, int titleId) {
        // The row must be laid out first, or findViewByPosition returns null.
        list().scrollToPosition(index);
        host.settle();
        // The row's view fills this menu the way a long press would, and the pick is handed to the
        // screen as the user's choice.
        ContextMenu menu = new ContextMenuBuilder(screen);
        list().getLayoutManager().findViewByPosition(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(titleId).contentEquals(menu.getItem(i).getTitle())) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Fails the test when no item in the menu has the title.
        throw new AssertionError("no item " + screen.getString(titleId));
    }

    void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED denies the write-settings permission; MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
