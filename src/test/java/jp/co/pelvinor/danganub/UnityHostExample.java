/*
 * Runs MainActivity under Robolectric with every AsyncTask held on one paused executor, so
 * background work runs only when settle drains it. The other tests share start, settle and
 * answerBuyScreen. run replays a calls file line by line, each line one call: it invokes the named
 * public method by reflection and settles. It then prints the returned value, each started intent
 * and the latest toast, and answers any buy screen.
 */
package jp.co.pelvinor.danganub;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.PlayStore;

import gameserver.GameServer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

// Plays the Unity game's part: creates MainActivity and calls its public methods by name, one call a line of the
// calls file (Method|arg|arg), with SERVER replaced by the game server stand-in's URL. Android itself is Robolectric.
// mvn -q test -Dtest=UnityHostExample -Dcalls=example/calls.txt
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	/**
	 * Static and shared by every test; start points AsyncTask at it before the activity is
	 * created.
	 */
	private static final PausedExecutorService background = new PausedExecutorService();

	static MainActivity start()
	{
		ShadowPausedAsyncTask.overrideExecutor(background);
		return Robolectric.setupActivity(MainActivity.class);
	}

	// Runs the main looper and the background work until both are idle
	static void settle()
	{
		do
		{
			// Idling can queue background tasks, and finished tasks post their results back to the
			// looper, so the loop repeats until a pass runs no task.
			shadowMainLooper().idle();
		}
		while (background.runAll() > 0);
	}

	// Plays Android's part for the store's buy screen: runs it and hands its result back to the activity
	static void answerBuyScreen(MainActivity activity)
	{
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult buy;
		while ((buy = shadow.getNextStartedActivityForResult()) != null)
		{
			// A plain startActivity is recorded with request code -1; only screens started for a
			// result are answered.
			if (buy.requestCode < 0)
			{
				continue;
			}
			// Creating PlayStore runs its onCreate, which sets a result and finishes; that result
			// is read off its shadow and delivered to the activity.
			ActivityController<PlayStore> store = Robolectric.buildActivity(PlayStore.class, new Intent(buy.intent)).create();
			shadow.receiveResult(buy.intent, shadowOf(store.get()).getResultCode(), shadowOf(store.get()).getResultIntent());
			// Settling here lets consume and receipt work finish before the next screen is
			// answered.
			settle();
		}
	}

	static String describe(Intent intent)
	{
		// Nested intents, such as a chooser's EXTRA_INTENT, are described recursively in brackets,
		// and string arrays element by element.
		String text = intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction();
		text += intent.getData() != null ? " data=" + intent.getData() : "";
		text += intent.getType() != null ? " type=" + intent.getType() : "";
		Bundle extras = intent.getExtras();
		for (String key : extras == null ? new String[0] : extras.keySet().toArray(new String[0]))
		{
			Object value = extras.get(key);
			text += " " + key + "=" + (value instanceof Intent ? "[" + describe((Intent) value) + "]" : value instanceof String[] ? Arrays.toString((String[]) value) : value);
		}
		return text;
	}

	@Test
	public void run() throws Exception
	{
		GameServer server = new GameServer();
		MainActivity activity = start();
		try
		{
			for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt"))))
			{
				if (line.trim().isEmpty())
				{
					continue;
				}
				// The -1 limit keeps trailing empty fields, so "Open|a|" gives two arguments, the
				// second empty.
				String[] call = line.replace("SERVER", server.url()).split("\\|", -1);
				String[] arguments = Arrays.copyOfRange(call, 1, call.length);
				Method method = null;
				for (Method candidate : MainActivity.class.getMethods())
				{
					// Matched by name and argument count only, so every argument is passed as a
					// String; when several match, the last one found is used.
					if (candidate.getName().equals(call[0]) && candidate.getParameterCount() == arguments.length)
					{
						method = candidate;
					}
				}
				Object returned = method.invoke(activity, (Object[]) arguments);
				settle();
				System.out.println(line + " -> " + returned);
				Intent started;
				// Drains every recorded start so each line prints only the intents it caused.
				while ((started = shadowOf(activity).getNextStartedActivity()) != null)
				{
					System.out.println("  started " + describe(started));
				}
				if (ShadowToast.shownToastCount() > 0)
				{
					System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
					// Reset so a toast is printed only under the call that showed it.
					ShadowToast.reset();
				}
				answerBuyScreen(activity);
			}
		}
		finally
		{
			server.stop();
		}
	}
}
