/*
 * Drives WebUpdateState directly, without Android, with a set of build names standing in for the
 * bundles on disk. Each test sets the state's fields, then calls coldStart, installed,
 * applyPending, ready or timeout and checks which bundle is active, last good, pending, rolled
 * back or failed.
 */
package com.telbenia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class WebUpdateStateTest {

    private final Set<String> onDisk = new HashSet<>(Arrays.asList("a", "b", "c"));
    /**
     * Exists answers from onDisk, so a test adds names to the set to make bundles appear
     * installed.
     */
    private final WebUpdateState.Exists exists = onDisk::contains;

    @Test
    public void coldStartPromotesOnlyAUsablePendingBundle() {
        final WebUpdateState s = new WebUpdateState();
        // A pending build that is not on disk, or one that equals the active build, is dropped and
        // leaves the active build alone with no trial.
        for (String bad : new String[] {"missing", "a"}) {
            s.active = "a";
            s.pending = bad;
            s.coldStart(exists, WebUpdateState.MAX_TRIAL_STARTS);
            assertEquals("a", s.active);
            assertEquals("", s.pending);
            assertFalse(s.trial);
        }
        // A build in the failed list is never promoted, even though it is on disk.
        s.failed.add("b");
        s.pending = "b";
        s.coldStart(exists, WebUpdateState.MAX_TRIAL_STARTS);
        assertEquals("a", s.active);
        s.pending = "c";
        s.coldStart(exists, WebUpdateState.MAX_TRIAL_STARTS);
        assertEquals("c", s.active);
        assertTrue(s.trial);
        assertEquals(1, s.trialStarts);
    }

    @Test
    public void aTrialRollsBackAtItsThirdStartCountingTheSwitch() {
        final WebUpdateState s = new WebUpdateState();
        s.lastGood = "a";
        s.active = "a";
        assertTrue(s.installed("b"));
        // applyPending counts the switch as the first trial start, so the first coldStart is the
        // second start and the next one is the third, which rolls back to lastGood "a" and refuses
        // "b" from then on.
        assertTrue(s.applyPending(exists));
        s.coldStart(exists, WebUpdateState.MAX_TRIAL_STARTS);
        assertEquals("b", s.active);
        s.coldStart(exists, WebUpdateState.MAX_TRIAL_STARTS);
        assertEquals("a", s.active);
        assertEquals("b", s.rolledBack);
        assertFalse(s.installed("b"));
        assertFalse(s.applyPending(exists));
    }

    @Test
    public void rollBackFallsToTheBuiltInContentWhenLastGoodFailedOrIsGone() {
        final WebUpdateState s = new WebUpdateState();
        s.active = "a";
        // ready makes "a" the last good build, so when "a" then times out on trial, lastGood is
        // itself failed and both fall to "", the built-in content; a second timeout with no trial
        // does nothing.
        s.ready();
        s.trial = true;
        assertTrue(s.timeout(exists));
        assertEquals("", s.active);
        assertEquals("", s.lastGood);
        assertFalse(s.timeout(exists));

        // A lastGood that is not on disk also falls to "".
        s.lastGood = "gone";
        s.active = "b";
        s.trial = true;
        s.timeout(exists);
        assertEquals("", s.active);
    }

    @Test
    public void theFailedListKeepsTheNewestTen() {
        final WebUpdateState s = new WebUpdateState();
        // MAX_FAILED plus one failures push out v0, the oldest, and a build that fails again moves
        // to the newest end, pushing out v1's old slot so v2 leads.
        for (int i = 0; i <= WebUpdateState.MAX_FAILED; i++) {
            onDisk.add("v" + i);
            s.active = "v" + i;
            s.trial = true;
            s.timeout(exists);
        }
        assertEquals(WebUpdateState.MAX_FAILED, s.failed.size());
        assertEquals("v1", s.failed.get(0));
        s.active = "v1";
        s.trial = true;
        s.timeout(exists);
        assertEquals("v1", s.failed.get(WebUpdateState.MAX_FAILED - 1));
        assertEquals("v2", s.failed.get(0));
    }
}
