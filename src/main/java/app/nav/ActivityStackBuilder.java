package app.nav;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

/**
 * Collects intents in launch order for one back stack. Index 0 becomes the root of the new task
 * and the last entry is the activity the user sees.
 */
public final class ActivityStackBuilder implements Iterable<Intent> {
    private final Context context;
    private final ArrayList<Intent> intents = new ArrayList<Intent>();

    private ActivityStackBuilder(Context context) {
        this.context = context;
    }

    /**
     * Return a new ActivityStackBuilder for launching a series of activities.
     * 
     * @param context
     *            The context that will launch the activities
     * @return A new ActivityStackBuilder
     */
    public static ActivityStackBuilder create(final Context context) {
        return new ActivityStackBuilder(context);
    }

    /**
     * Add a new Intent to the end of the stack.
     * 
     * @param nextIntent
     *            the Intent to add to the stack
     * @return This ActivityStackBuilder for method chaining
     */
    public ActivityStackBuilder addIntent(final Intent nextIntent) {
        intents.add(nextIntent);
        return this;
    }

    /**
     * Add the parent intent of the given activity, preceded by the parent
     * chain of its target.
     * 
     * @param sourceActivity
     *            The activity whose parents will be added
     * @return This ActivityStackBuilder for method chaining
     */
    public ActivityStackBuilder addFromActivity(final Activity sourceActivity) {
        // An activity's own ParentIntentProvider wins. A null from it falls back to the metadata
        // resolver, and no parent from either leaves the stack unchanged.
        Intent parent = null;
        if (sourceActivity instanceof ParentIntentProvider) {
            final ParentIntentProvider pProvider = (ParentIntentProvider) sourceActivity;
            parent = pProvider.getParentIntent();
        }

        if (parent == null)
            parent = NavUtils.getParentActivityIntent(sourceActivity);

        if (parent != null) {
            ComponentName target = parent.getComponent();
            // An implicit parent intent has no component, so the package manager resolves it to
            // find which activity's ancestors to add.
            if (target == null)
                target = parent.resolveActivity(context.getPackageManager());
            // Ancestors go in first so the parent lands directly after them: [grandparents...,
            // parent].
            this.addParentChain(target);
            this.addIntent(parent);
        }
        return this;
    }

    /**
     * Append the chain of parent intents of the given component, outermost
     * parent first.
     * 
     * @param sourceActivityName
     *            Name of the activity whose parents will be added
     * @return This ActivityStackBuilder for method chaining
     */
    public ActivityStackBuilder addParentChain(ComponentName sourceActivityName) {
        // Every ancestor found is inserted at this same fixed index, which pushes earlier (nearer)
        // ones right. For the chain C -> B -> A added after [X]: B gives [X, B], then A gives [X,
        // A, B].
        final int insertAt = intents.size();
        try {
            while (true) {
                final Intent pi = NavUtils.getParentActivityIntent(context, sourceActivityName);
                if (pi == null)
                    break;
                intents.add(insertAt, pi);

                sourceActivityName = pi.getComponent();
            }
        }
        catch (final PackageManager.NameNotFoundException e) {
            // Entries inserted before the failure stay in the list.
            Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
            throw new IllegalArgumentException(e);
        }

        return this;
    }

    /**
     * Returns the live list's iterator, so remove() alters the stack that will be launched.
     */
    @Override
    @Deprecated
    public Iterator<Intent> iterator() {
        return intents.iterator();
    }

    /**
     * Lets an Activity supply its own parent Intent to the
     * <code>ActivityStackBuilder</code>.
     */
    public interface ParentIntentProvider {
        /**
         * @return An Intent targeting the parent of this Activity, or
         *         null to resolve the parent otherwise.
         */
        Intent getParentIntent();
    }

    /**
     * Launch the stack consisting of the added intents.
     */
    public void startActivities() {
        startActivitiesWithOptions(null);
    }

    /**
     * Launch the stack consisting of the added intents.
     * 
     * @param options Additional options for how the Activity should be started.
     */
    public void startActivitiesWithOptions(final Bundle options) {
        // Launching needs a root intent, so an empty builder is a usage error.
        if (intents.isEmpty())
            throw new IllegalStateException("No intents added to TaskStackBuilder; cannot startActivities");

        final Intent[] intentArray = intents.toArray(new Intent[intents.size()]);
        // Copies the root so the caller's Intent keeps its flags. The flags start a fresh task,
        // clear any existing one and make Back from the root return to the home screen.
        intentArray[0] = new Intent(intentArray[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        // When the batch launch is refused, only the top intent is started. It needs NEW_TASK
        // because the context may not be an Activity, and the synthetic back stack is lost.
        if (!ContextCompat.startActivities(context, intentArray, options)) {
            final Intent startNewTask = new Intent(intentArray[intentArray.length - 1]);
            startNewTask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startNewTask);
        }
    }
}
