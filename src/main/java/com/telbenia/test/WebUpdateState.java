package com.telbenia.test;

import java.util.ArrayList;
import java.util.List;

final class WebUpdateState {
  /**
   * Caps the failed list in rollBack; the oldest entries are dropped first.
   */
  static final int MAX_FAILED = 10;
  static final int MAX_TRIAL_STARTS = 2;

  static interface Exists {
    boolean has(String path);
  }

  String active = "";
  String lastGood = "";
  String pending = "";
  boolean trial = false;
  /**
   * applyPending sets this to 1 because the switch itself counts as a start, while coldStart
   * promotion sets it to 0 and then increments it.
   */
  int trialStarts = 0;
  /**
   * Kept oldest first; versions listed here are refused by coldStart, applyPending and installed.
   */
  final List<String> failed = new ArrayList<String>();
  String rolledBack = "";

  // An empty path means the built-in content, which always exists.
  private static boolean there(Exists e, String p) {
    return p.isEmpty() || e.has(p);
  }

  void reset() {
    active = "";
    lastGood = "";
    pending = "";
    trial = false;
    trialStarts = 0;
    failed.clear();
    rolledBack = "";
  }

  // Promotes a pending update to a trial run and rolls back once the trial has
  // been started maxTrial times without being confirmed by ready().
  void coldStart(Exists e, int maxTrial) {
    if (!pending.isEmpty()) {
      // A missing, failed or already active pending version is dropped, and pending is cleared
      // either way.
      if (e.has(pending) && !failed.contains(pending) && !pending.equals(active)) {
        active = pending;
        trial = true;
        trialStarts = 0;
      }
      pending = "";
    }
    if (!there(e, active)) {
      // If lastGood is the same missing path, it falls back to the built-in content instead.
      active = !lastGood.equals(active) && there(e, lastGood) ? lastGood : "";
      trial = false;
      trialStarts = 0;
    }
    if (trial) {
      // With maxTrial 2, promotion leaves trialStarts at 1 and the next start makes it 2, so the
      // third start rolls back.
      if (trialStarts >= maxTrial) { rollBack(e); return; }
      trialStarts++;
    }
  }

  void ready() {
    trial = false;
    trialStarts = 0;
    lastGood = active;
  }

  /**
   * Returns true only when an unconfirmed trial was rolled back.
   */
  boolean timeout(Exists e) {
    if (!trial) return false;
    rollBack(e);
    return true;
  }

  boolean applyPending(Exists e) {
    String build = pending;
    pending = "";
    if (build.isEmpty() || build.equals(active) || !e.has(build) || failed.contains(build)) return false;
    active = build;
    trial = true;
    trialStarts = 1;
    return true;
  }

  boolean installed(String build) {
    if (build.isEmpty() || build.equals(active) || failed.contains(build)) return false;
    // Only queues the version; activation waits for coldStart or applyPending.
    pending = build;
    return true;
  }

  // Marks the active version as failed (keeping the most recent MAX_FAILED)
  // and falls back to the last good version or the built-in content.
  private void rollBack(Exists e) {
    String bad = active;
    if (!bad.isEmpty()) {
      // Removing before adding moves a repeated failure to the newest end.
      failed.remove(bad);
      failed.add(bad);
      while (failed.size() > MAX_FAILED) failed.remove(0);
    }
    rolledBack = bad;
    active = !lastGood.equals(bad) && there(e, lastGood) ? lastGood : "";
    // Clears lastGood when that version failed, so it is not chosen again.
    if (lastGood.equals(bad)) lastGood = "";
    trial = false;
    trialStarts = 0;
  }
}
