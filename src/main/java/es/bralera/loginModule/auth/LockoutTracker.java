/*
 * Counts failed logins per user in a static table shared by all callers and locks a user out for a
 * fixed period once failures exceed a limit. Every entry point synchronizes on the class. isLocked
 * drops an entry whose lock has expired, so counting restarts, and registerSuccess clears the
 * record.
 */
package es.bralera.loginModule.auth;

import java.util.Date;
import java.util.Hashtable;

import org.jboss.logging.Logger;

class LockoutTracker
{
	static Hashtable locks = new Hashtable ();
	static Logger log = Logger.getLogger (SeyconLoginModule.class);

	boolean locked = false;
	int failures = 0;
	long lastFailure = 0;
	long enableTime;

    protected LockoutTracker() { }

	public static synchronized boolean isLocked (Object user)
	{
		LockoutTracker lock = (LockoutTracker) locks.get(user);
		if (lock != null && lock.locked) 
		{
			// Check if the user is currently locked.
			if (lock.enableTime >= System.currentTimeMillis())
				return true;
			else {
				locks.remove(user);
				return false;
			}
		} else
			return false;
	}

	public static synchronized void registerFailure (Object user, long maxFails, long lockoutPeriod)
	{
		LockoutTracker lock = (LockoutTracker) locks.get(user);
		if (lock == null) 
		{
			lock = new LockoutTracker ();
			locks.put (user, lock);
		}
		lock.failures++;
		lock.lastFailure = System.currentTimeMillis();
		// The lock starts on the failure after maxFails, e.g. maxFails 3 locks on the fourth; each
		// later failure moves enableTime forward.
		if (lock.failures > maxFails)
		{
			lock.locked = true;
			lock.enableTime = lock.lastFailure + lockoutPeriod;
			log.warn ("User " + user + " locked until " + new Date (lock.enableTime).toString());
		}
	}

	public static synchronized void registerSuccess (Object user)
	{
	    locks.remove (user);
	}
}
