/*
 * Callback contract for screens refreshed by bundled messages and game end.
 */
package com.selnolor.spainquiz;

import android.os.Bundle;

public interface AppActivity
{
	public void refresh( Bundle bundle );
	public void onGameOver();
}
