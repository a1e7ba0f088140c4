/*
 * Helpers shared by the screen tests. They launch and link screens as the app does, and pump the
 * main looper while background threads run in real time. await is the base of the others: drain,
 * openMap and the tests' waits all go through it, and each may throw AssertionError after ten
 * seconds.
 */
package jp.tordenor.thebustime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Opens screens as the app does and runs the main looper while background tasks work. */
final class Ui {
    /** Runs the main looper, while AsyncTasks and timers work on their own threads, until done holds. */
    static void await(BooleanSupplier done) {
        // Wall-clock time rather than looper time, because background threads run in real time, so
        // the deadline is ten real seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs main-looper work due within the next 20 ms of looper time, delivering what
            // finished tasks posted, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // Gives background threads real time to progress between pumps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the AsyncTasks started so far have run, then delivers what they post. */
    static void drain() {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in the order they were queued, so this latch counts down
        // only after every task queued before it. The final idle then delivers their results.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        await(() -> done.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<TheBusTimeActivity> launchMain() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(TheBusTimeActivity.class, launch).setup();
    }

    /** Picks a toolbar menu item as a user does. */
    static void menu(Activity activity, int itemId) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
    }

    /** The intent that the activity last started, for a result or not. */
    static Intent started(Activity activity) {
        // Idling first lets pending work from a click post its start before the start is read.
        // getNextStartedActivity also takes the intent off the queue, so each start is read once.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the map screen with the intent the app made for it, once its map is ready. */
    static ActivityController<SearchByMapActivity> openMap(Intent intent) {
        ActivityController<SearchByMapActivity> map = Robolectric.buildActivity(SearchByMapActivity.class, intent).setup();
        // The map becomes ready asynchronously, and the tests read the map field straight away, so
        // this waits until it is set.
        await(() -> map.get().map != null);
        return map;
    }

    /** Hands a stop to the main screen as a search screen's Select does. */
    static void handStop(ActivityController<TheBusTimeActivity> main, String name, String code) {
        main.get().findViewById(R.id.btn_search).performClick();
        Intent request = started(main.get());
        // Matches the order of a real return: the result arrives while the screen is paused, and
        // resume follows.
        main.pause();
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("NAME", name).putExtra("CODE", code));
        main.resume();
    }
}
