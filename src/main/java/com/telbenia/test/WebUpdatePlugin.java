/*
 * Downloads web bundles into app storage, checks each file's size and SHA-256, and switches the
 * Capacitor WebView to them under a trial timer. install checks the manifest on the calling
 * thread. installBundle then runs on one worker thread and fills a staging directory from existing
 * bundles, packaged assets or the server, then renames it into place. All stored state is in
 * SharedPreferences and is changed only through change under a static lock, which also records the
 * APK stamp. prepareBoot must run before the Bridge exists, and a main-thread watchdog handles
 * trial bundles that never call ready.
 */
package com.telbenia.test;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 更新バンドルはアプリのファイル領域（files/webupdate）に保存される。
// installBundle は既存バンドルにも焼き込みの assets にもないファイルだけをサーバから取得する。
@CapacitorPlugin(name = "WebUpdate")
public class WebUpdatePlugin extends Plugin {

  private static final String TAG = "WebUpdate";
  private static final String PREFS = "PenaltyWebUpdate";
  /**
   * Delay from startWatchdog to onReadyTimeout; pause, ready and reset cancel it and resume
   * restarts it, so time in the background never counts.
   */
  static final long READY_TIMEOUT_MS = 60_000L;
  // ready しなかったバンドルをこの回数まで起動する。
  static final int MAX_TRIAL_STARTS = 2;
  // ファイルの取得が失敗したときの再試行間隔。
  private static final long[] RETRY_MS = {1_000, 3_000};
  /**
   * Per-attempt HTTP timeouts in milliseconds, applied afresh to each try in download, so one file
   * can wait through every attempt plus the sleeps between them.
   */
  private static final int CONNECT_TIMEOUT_MS = 15_000;
  private static final int READ_TIMEOUT_MS = 30_000;

  /**
   * Names are 1 to 80 characters, start with a letter or digit and contain no slash or comma, so
   * bundleDir stays a direct child of the root, "" can mean the packaged code, and the
   * comma-joined failed list splits back exactly.
   */
  private static final Pattern BUILD = Pattern.compile(
      "^[A-Za-z0-9][A-Za-z0-9._+-]{0,79}$");
  /**
   * Exactly the lowercase 64-character form that hex produces for a SHA-256 digest, so digestOf
   * can compare plain strings.
   */
  private static final Pattern HASH = Pattern.compile("^[0-9a-f]{64}$");
  // パスの各区間に許す文字（空白を含む）。
  private static final Pattern SEGMENT = Pattern.compile(
      "^[A-Za-z0-9._@+~() -]+$");
  // バンドルが完全に取得されたことを示す印。
  private static final String MARK = ".bundle.json";

  /**
   * cleanUp deletes any child of this directory that is not a kept build name.
   */
  private static final String ROOT = "webupdate";
  /**
   * BUILD forbids a leading dot, so a staging name never equals a build name and cleanUp always
   * removes leftovers.
   */
  private static final String STAGING = ".staging-";

  /**
   * The watchdog and the delayed bundle switches run on the main looper.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One thread for the process, shared by every plugin instance, so installs and cleanUp run one
   * after another and never touch the directories at the same time.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * A single Runnable instance, so removeCallbacks cancels exactly what postDelayed queued.
   */
  private final Runnable watchdog = this::onReadyTimeout;
  /**
   * Volatile because the worker writes it and info reads it on another thread; static like the
   * worker, so every instance reports it. It is only reported and does not block a second install.
   */
  private static volatile boolean installing = false;

  @Override
  public void load() {
    // 試験中のバンドルなら ready を待つタイマーを始める。
    if (readState(prefs(getContext())).trial) startWatchdog();
  }

  /**
   * Cancelling here keeps time spent in the background out of the ready timeout.
   */
  @Override
  protected void handleOnPause() {
    super.handleOnPause();
    main.removeCallbacks(watchdog);
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    // 試験中ならタイマーをやり直す。
    if (readState(prefs(getContext())).trial) startWatchdog();
  }

  /**
   * Removing first keeps at most one pending timeout, and each call from load, resume or applyNow
   * restarts the full delay.
   */
  private void startWatchdog() {
    main.removeCallbacks(watchdog);
    main.postDelayed(watchdog, READY_TIMEOUT_MS);
  }

  private void onReadyTimeout() {
    final Context c = getContext();
    // timeout is given bundleReady to test builds; when it returns true, the rolled-back and now
    // active builds are read in the same locked change, otherwise out is null and nothing is
    // served.
    final String[] out = change(c, s -> s.timeout(build -> bundleReady(c, build)) ? new String[] {
        s.rolledBack, s.active
    } : null);
    if (out == null) return;
    Log.w(TAG, "no ready from " + out[0] + " in time; back to " + label(out[1]));
    serve(out[1]);
  }

  // 次の起動の場所を保存し、Bridge があれば今の画面もそのバンドル
  // （空なら焼き込み）に切り替える。
  private void serve(String build) {
    final Context c = getContext();
    // The start path is saved before the Bridge check, so the next cold start uses this build even
    // when there is no Bridge yet.
    setStartPath(c, build);
    if (bridge == null) return;
    // An empty build means the packaged "public" assets, the same folder openAsset reads from.
    if (build.isEmpty()) {
      bridge.setServerAssetPath("public");
      return;
    }
    bridge.setServerBasePath(bundleDir(c, build).getAbsolutePath());
  }

  // ---------- export -------------------------------------------------------

  @PluginMethod
  public void info(PluginCall call) {
    final Context c = getContext();
    // The snapshot is built inside change, so reading and clearing rolledBack share one lock and
    // one save; a second info call reports rolledBack as null.
    final WebUpdateState s = change(c, stored -> {
      final WebUpdateState copy = new WebUpdateState();
      copy.active = stored.active;
      copy.lastGood = stored.lastGood;
      copy.pending = stored.pending;
      copy.trial = stored.trial;
      copy.trialStarts = stored.trialStarts;
      copy.failed.addAll(stored.failed);
      copy.rolledBack = stored.rolledBack;
      stored.rolledBack = ""; // 巻き戻しの通知は一度だけ返す。
      return copy;
    });
    final JSObject result = new JSObject();
    result.put("nativeVersion", NativeVersion.VALUE);
    // Each bundle field is an object with build, version and builtAt from its mark, or JSON null
    // when no build is set; a missing or unreadable mark gives zeros.
    result.put("active", bundleInfo(c, s.active));
    result.put("lastGood", bundleInfo(c, s.lastGood));
    result.put("pending", bundleInfo(c, s.pending));
    result.put("trial", s.trial);
    result.put("installing", installing);
    final JSArray failed = new JSArray();
    for (final String b : s.failed) failed.put(b);
    result.put("failed", failed);
    result.put("rolledBack", s.rolledBack.isEmpty() ? JSONObject.NULL : s.rolledBack);
    call.resolve(result);
  }

  @PluginMethod
  public void ready(PluginCall call) {
    // Once the state records ready, the watchdog is cancelled.
    change(getContext(), s -> {
      s.ready();
      return null;
    });
    main.removeCallbacks(watchdog);
    call.resolve();
    // cleanUp is queued on the worker behind any running install, so it never deletes a staging
    // directory while that install is filling it.
    worker.execute(this::cleanUp);
  }

  @PluginMethod
  public void install(PluginCall call) {
    final JSObject data = call.getData();
    final String build = data.optString("build", "");
    final int version = data.optInt("version", 0);
    final long builtAt = data.optLong("builtAt", 0);
    final String baseUrl = data.optString("baseUrl", "").replaceAll("/+$", "");
    final JSONArray rawFiles = data.optJSONArray("files");
    // A missing version defaults to 0 and is rejected along with any value below 1.
    if (!BUILD.matcher(build).matches() || version < 1) {
      call.reject("bad build");
      return;
    }
    if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
      call.reject("bad server");
      return;
    }
    final List<Entry> files;
    try {
      files = entries(rawFiles);
    } catch (final IllegalArgumentException | JSONException e) {
      call.reject("bad files: " + e.getMessage());
      return;
    }

    // This early check reads the state without the lock; after the files are on disk the worker
    // asks the state again through installed.
    if (readState(prefs(getContext())).failed.contains(build)) {
      call.reject("failed before");
      return;
    }
    worker.execute(() -> {
      installing = true;
      try {
        final JSObject result = installBundle(build, version, builtAt, baseUrl, files);
        // The files exist before the state learns of them; if installed is false and the build is
        // not already active, the call is rejected and the directory stays until cleanUp finds it
        // outside active, lastGood and pending.
        final boolean kept = change(getContext(), s ->
            s.installed(build) || build.equals(s.active));
        if (kept) call.resolve(result);
        else call.reject("failed before");
      } catch (final Exception e) {
        Log.w(TAG, "install " + build + " failed", e);
        // Some exceptions carry no message, so toString gives the caller a non-null reason.
        call.reject(e.getMessage() == null ? e.toString() : e.getMessage());
      } finally {
        // Cleared in finally, so a thrown or rejected install never leaves info reporting true.
        installing = false;
      }
    });
  }

  @PluginMethod
  public void applyNow(PluginCall call) {
    final Context c = getContext();
    // applyPending is given bundleReady; when it returns true, the active build after the change
    // is the one to serve.
    final String applied = change(c, s ->
        s.applyPending(build -> bundleReady(c, build)) ? s.active : null);
    final boolean switched = applied != null;
    final JSObject result = new JSObject();
    result.put("switched", switched);
    call.resolve(result);
    if (!switched) return;
    // resolve を返してから少し待って切り替える。
    main.postDelayed(() -> {
      serve(applied);
      // The timer starts together with the switch, so the new bundle gets the full
      // READY_TIMEOUT_MS to call ready.
      startWatchdog();
    }, 300);
  }

  @PluginMethod
  public void reset(PluginCall call) {
    change(getContext(), s -> {
      // The watchdog is then cancelled, and 300 ms after resolving the packaged code is served;
      // bundle directories stay on disk until cleanUp runs.
      s.reset();
      return null;
    });
    main.removeCallbacks(watchdog);
    call.resolve();
    main.postDelayed(() -> serve(""), 300);
  }

  // ---------- ファイル一覧 -------------------------------------------------

  // 相対パスとして安全か: 空・.・.. の区間がなく、許した文字だけで、200 文字まで。
  private static boolean isPath(String path) {
    if (path == null || path.isEmpty() || path.length() > 200) return false;
    // The -1 limit keeps trailing empty pieces, so "a/", "/a" and "a//b" all fail; "css/app.css"
    // gives "css" and "app.css", both matching SEGMENT.
    for (final String seg : path.split("/", -1)) {
      if (seg.isEmpty() || seg.equals(".") || seg.equals("..")) return false;
      if (!SEGMENT.matcher(seg).matches()) return false;
    }
    return true;
  }

  /**
   * One checked manifest file: relative path, lowercase SHA-256 hex and exact byte count, fixed
   * once built.
   */
  private static final class Entry {
    final String path;
    final String hash;
    final long size;

    Entry(final String p, final String h, final long s) {
      path = p;
      hash = h;
      size = s;
    }
  }

  /**
   * Throws IllegalArgumentException on an empty list, a bad or duplicate path, a bad hash, a
   * negative size, or no top-level index.html; a non-object element throws JSONException, and
   * install reports both as "bad files".
   */
  private static List<Entry> entries(final JSONArray raw) throws JSONException {
    if (raw == null || raw.length() == 0) throw new IllegalArgumentException("none");
    final List<Entry> out = new ArrayList<>();
    final Set<String> seen = new HashSet<>();
    boolean index = false;
    for (int i = 0; i < raw.length(); i++) {
      final JSONObject e = raw.getJSONObject(i);
      final String path = e.optString("path", "");
      // 重複するパスはバンドルごと拒否する。
      if (!isPath(path) || !seen.add(path)) throw new IllegalArgumentException("path " + path);
      final String hash = e.optString("hash", "");
      // A missing size defaults to -1 and fails, while 0 is allowed for empty files.
      final long size = e.optLong("size", -1);
      if (!HASH.matcher(hash).matches() || size < 0) throw new IllegalArgumentException("file " + path);
      if (path.equals("index.html")) index = true;
      out.add(new Entry(path, hash, size));
    }
    if (!index) throw new IllegalArgumentException("no index.html");
    return out;
  }

  // ---------- install ------------------------------------------------------

  /**
   * バンドルを入れ切る。既存のバンドルや焼き込みの assets に同一内容のファイルがあれば、
   * それをダウンロードせず新しいバンドルへリンクかコピーする。
   */
  private JSObject installBundle(
      final String build, final int version, final long builtAt,
      final String baseUrl, final List<Entry> files) throws IOException {
    // Runs only on the worker. reused counts files linked or copied from disk or assets;
    // downloaded and bytes count server fetches, with bytes summing manifest sizes.
    final Context c = getContext();
    final File root = rootDir(c);
    final File target = bundleDir(c, build);

    final JSObject stats = new JSObject();
    stats.put("build", build);
    // The mark is written only into staging before the rename, so its presence means a complete,
    // checked directory, and every file is reported as reused.
    if (new File(target, MARK).isFile()) {
      // 印があれば既に入っている。
      stats.put("reused", files.size());
      stats.put("downloaded", 0);
      stats.put("bytes", 0);
      return stats;
    }

    final File staging = new File(root, STAGING + build);
    deleteTree(staging); // 前回の途中の残りを消す。
    if (!staging.mkdirs()) throw new IOException("cannot make " + staging);
    // Adding the separator stops a sibling such as ".staging-x2" from passing the prefix test for
    // ".staging-x".
    final String stagingRoot = staging.getCanonicalPath() + File.separator;

    // Built once from the active, lastGood and pending bundles, so each manifest hash is a single
    // map lookup.
    final Map<String, File> known = knownFiles(c);
    final byte[] buf = new byte[65536];
    int reused = 0;
    int downloaded = 0;
    long bytes = 0;

    for (final Entry e : files) {
      final File dst = new File(staging, e.path);
      // isPath already rejects dot segments; the canonical check also catches any path that
      // resolves outside staging.
      if (!dst.getCanonicalPath().startsWith(stagingRoot)) throw new IOException("outside the bundle: " + e.path);
      final File parent = dst.getParentFile();
      if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
        throw new IOException("cannot make " + parent);
      }

      // まず既存バンドルの同じ内容から（リンクかコピー、ネットワークなし）。
      final File src = known.get(e.hash);
      // A hard link is tried first because it takes no extra space; if linking fails or the bytes
      // do not match, the same source is copied, and a null from openFile fails that copy at once.
      if (src != null && (
          linkChecked(src, dst, e, buf)
              || copyChecked(openFile(src), dst, e, buf))) {
        reused++;
        continue;
      }
      // 焼き込みの assets から。
      if (copyChecked(openAsset(c, e.path), dst, e, buf)) {
        reused++;
        continue;
      }
      // サーバから取得。
      download(baseUrl + "/web/files/" + e.hash, dst, e, buf);
      downloaded++;
      bytes += e.size;
    }

    // The mark holds the manifest as checked; knownFiles and bundleInfo read it back later.
    final JSONObject mark = new JSONObject();
    try {
      mark.put("build", build);
      mark.put("version", version);
      mark.put("builtAt", builtAt);
      final JSONArray entries = new JSONArray();
      for (final Entry e : files) {
        entries.put(new JSONObject().put("path", e.path).put("hash", e.hash).put("size", e.size));
      }
      mark.put("files", entries);
    } catch (final JSONException e) {
      throw new IOException(e);
    }
    // 検証済みの一覧を印として書く。
    try (final OutputStream out = new FileOutputStream(new File(staging, MARK))) {
      out.write(mark.toString().getBytes(StandardCharsets.UTF_8));
      out.flush();
    }

    // 印を書いてから古い中身と置き換える。
    deleteTree(target);
    // An IOException here reaches install and is passed to the caller as the rejection reason.
    if (!staging.renameTo(target)) throw new IOException("cannot finish " + build);

    stats.put("reused", reused);
    stats.put("downloaded", downloaded);
    stats.put("bytes", bytes);
    return stats;
  }

  /**
   * Maps each hash to one existing file, and a later build in the order active, lastGood, pending
   * overwrites an earlier one. Mark paths are checked again with isPath, and a wrong hash in a
   * mark is caught later by digestOf.
   */
  private static Map<String, File> knownFiles(final Context c) {
    final WebUpdateState s = readState(prefs(c));
    final Map<String, File> out = new HashMap<>();
    for (final String build : new String[] {s.active, s.lastGood, s.pending}) {
      if (build.isEmpty()) continue;
      final File dir = bundleDir(c, build);
      final JSONObject mark = readMark(dir);
      final JSONArray entries = mark == null ? null : mark.optJSONArray("files");
      if (entries == null) continue;
      for (int i = 0; i < entries.length(); i++) {
        final JSONObject entry = entries.optJSONObject(i);
        if (entry == null || !isPath(entry.optString("path", ""))) continue;
        final File f = new File(dir, entry.optString("path"));
        if (f.isFile()) out.put(entry.optString("hash"), f);
      }
    }
    return out;
  }

  /**
   * Returns null instead of throwing, so the result can go straight to copyChecked, which treats
   * null as no source.
   */
  private static InputStream openFile(final File f) {
    try {
      return new FileInputStream(f);
    } catch (final FileNotFoundException e) {
      return null;
    }
  }

  private static InputStream openAsset(final Context c, final String path) {
    try {
      // The "public/" prefix matches the folder serve uses for the packaged code.
      return c.getAssets().open("public/" + path);
    } catch (final IOException e) {
      return null; // assets に無いのは普通のこと。
    }
  }

  /**
   * On ErrnoException, for example when dst already exists, false is returned with nothing
   * created. After a link both names share one inode, so checking dst reads the source bytes; on
   * mismatch only the new name is removed.
   */
  private static boolean linkChecked(final File src, final File dst, final Entry entry,
      final byte[] buf) {
    // ハードリンクしてから中身を検証する。
    try {
      Os.link(src.getAbsolutePath(), dst.getAbsolutePath());
    } catch (final ErrnoException e) {
      return false;
    }
    try (final InputStream in = new FileInputStream(dst)) {
      if (digestOf(in, null, buf, entry)) return true;
    } catch (final IOException e) {
      // 検証できないリンクは使わない。
    }
    dst.delete();
    return false;
  }

  /** {@code dst} に検証しながら書き写す。一致したら true。 */
  private static boolean copyChecked(final InputStream in, final File dst, final Entry entry,
      final byte[] buf) {
    // A null stream means no source, and no dst file is created.
    if (in == null) return false;
    boolean ok = false;
    // Naming in as a resource closes the incoming stream too, including the HTTP stream passed
    // from download.
    try (in; final OutputStream out = new FileOutputStream(dst)) {
      ok = digestOf(in, out, buf, entry);
    } catch (final IOException e) {
      // 閉じられなかったものも失敗として dst を消す。
      ok = false;
    }
    // Any mismatch or IO error removes the partial file, so staging never keeps bytes that failed
    // the check.
    if (!ok) dst.delete();
    return ok;
  }

  /**
   * SHA-256 と大きさを {@code entry} と照らす。{@code out} があれば読んだバイトを
   * 書き写す。
   */
  private static boolean digestOf(final InputStream in, final OutputStream out,
      final byte[] buf, final Entry entry) throws IOException {
    // Returns false as soon as the count passes entry.size, so an oversized body is never read in
    // full. With size 10 and reads of 8 and 8, n reaches 16 before the second chunk is hashed or
    // written. A short stream fails n == size.
    final MessageDigest sha;
    try {
      sha = MessageDigest.getInstance("SHA-256");
    } catch (final NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
    long n = 0;
    int got;
    while ((got = in.read(buf)) != -1) {
      n += got;
      if (n > entry.size) return false;
      sha.update(buf, 0, got);
      if (out != null) out.write(buf, 0, got);
    }
    return n == entry.size && hex(sha.digest()).equals(entry.hash);
  }

  private static void download(final String url, final File dst, final Entry entry, final byte[] buf)
      throws IOException {
    IOException last = null;
    // RETRY_MS.length + 1 attempts, three with this table, sleeping RETRY_MS[0] before the second
    // and RETRY_MS[1] before the third.
    for (int attempt = 0; attempt <= RETRY_MS.length; attempt++) {
      if (attempt > 0) {
        try {
          Thread.sleep(RETRY_MS[attempt - 1]);
        } catch (final InterruptedException e) {
          // The interrupt flag is restored and no further attempts are made.
          Thread.currentThread().interrupt();
          throw new IOException("stopped");
        }
      }
      HttpURLConnection conn = null;
      try {
        conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        // With redirects off, a 3xx reply is not 200 and counts as a failed attempt.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Accept", "application/octet-stream");
        final int code = conn.getResponseCode();
        if (code != 200) throw new IOException("HTTP " + code + " for " + entry.path);
        if (copyChecked(conn.getInputStream(), dst, entry, buf)) return;
        last = new IOException("wrong bytes for " + entry.path);
      } catch (final IOException e) {
        last = e;
      } finally {
        if (conn != null) conn.disconnect();
      }
    }
    throw last == null ? new IOException("download failed: " + entry.path) : last;
  }

  /**
   * Reads state without the lock, then deletes every root child not named active, lastGood or
   * pending, including plain files. Being on the worker, it never runs during installBundle.
   */
  private void cleanUp() {
    final Context c = getContext();
    final WebUpdateState s = readState(prefs(c));
    final File root = rootDir(c);
    final File[] children = root.listFiles();
    if (children == null) return;
    final Set<String> keep = new HashSet<>();
    for (final String build : new String[] {s.active, s.lastGood, s.pending}) {
      if (!build.isEmpty()) keep.add(build);
    }
    for (final File child : children) {
      if (!keep.contains(child.getName())) deleteTree(child); // 孤児の .staging-* も含む。
    }
  }

  // ---------- 状態 ---------------------------------------------------------

  private interface Change<T> {
    /**
     * Changes the passed state in place, and change hands its return value back.
     */
    T apply(WebUpdateState s);
  }

  // 状態の読み書きをまとめる錠。
  private static final Object LOCK = new Object();

  /**
   * Reads the full state fresh, applies fn and always saves, even when nothing changed, which also
   * refreshes the APK stamp. LOCK is static, so plugin instances and prepareBoot all take turns;
   * if fn throws, nothing is saved.
   */
  private static <T> T change(final Context c, final Change<T> fn) {
    synchronized (LOCK) {
      final SharedPreferences prefs = prefs(c);
      final WebUpdateState s = readState(prefs);
      final T out = fn.apply(s);
      save(prefs, s, apkStamp(c));
      return out;
    }
  }

  private static SharedPreferences prefs(final Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static File rootDir(final Context c) {
    return new File(c.getFilesDir(), ROOT);
  }

  /**
   * Does not check the name; it relies on callers passing BUILD-matching names or state values.
   */
  static File bundleDir(final Context c, final String build) {
    return new File(rootDir(c), build);
  }

  // 名前が不正か、印か index.html がないバンドルは無いものとして扱う。
  private static boolean bundleReady(final Context c, final String build) {
    // The mark proves the rename completed, and index.html proves there is a page to load.
    return BUILD.matcher(build).matches()
        && new File(bundleDir(c, build), MARK).isFile()
        && new File(bundleDir(c, build), "index.html").isFile();
  }

  private static JSONObject readMark(final File dir) {
    final File f = new File(dir, MARK);
    // A mark over 4,000,000 bytes counts as missing, which limits the array below and keeps the
    // int cast from overflowing.
    if (!f.isFile() || f.length() > 4_000_000) return null;
    try (final InputStream in = new FileInputStream(f)) {
      final byte[] body = new byte[(int) f.length()];
      int off = 0;
      // read may return fewer bytes than asked, so it loops until full or end of stream, and only
      // the bytes read are parsed.
      while (off < body.length) {
        final int n = in.read(body, off, body.length - off);
        if (n == -1) break;
        off += n;
      }
      return new JSONObject(new String(body, 0, off, StandardCharsets.UTF_8));
    } catch (final IOException | JSONException e) {
      return null;
    }
  }

  private static Object bundleInfo(final Context c, final String build) {
    if (build.isEmpty()) return JSONObject.NULL;
    final JSONObject mark = readMark(bundleDir(c, build));
    final JSObject o = new JSObject();
    o.put("build", build);
    o.put("version", mark != null ? mark.optInt("version", 0) : 0);
    o.put("builtAt", mark != null ? mark.optLong("builtAt", 0) : 0);
    return o;
  }

  /**
   * Missing keys give empty strings, false and 0, so a first run has nothing active; empty pieces
   * of failed are dropped, so "" gives an empty set.
   */
  private static WebUpdateState readState(final SharedPreferences p) {
    final WebUpdateState s = new WebUpdateState();
    s.active = p.getString("active", "");
    s.lastGood = p.getString("lastGood", "");
    s.pending = p.getString("pending", "");
    s.trial = p.getBoolean("trial", false);
    s.trialStarts = p.getInt("trialStarts", 0);
    s.rolledBack = p.getString("rolledBack", "");
    for (final String b : p.getString("failed", "").split(",")) {
      if (!b.isEmpty()) s.failed.add(b);
    }
    return s;
  }

  /**
   * The stored apk value is what prepareBoot compares against to decide whether to reset.
   */
  private static void save(final SharedPreferences p, final WebUpdateState s, final String apk) {
    final StringBuilder failed = new StringBuilder();
    for (final String b : s.failed) {
      if (failed.length() > 0) failed.append(',');
      failed.append(b);
    }
    p.edit()
        .putString("active", s.active)
        .putString("lastGood", s.lastGood)
        .putString("pending", s.pending)
        .putBoolean("trial", s.trial)
        .putInt("trialStarts", s.trialStarts)
        .putString("rolledBack", s.rolledBack)
        .putString("failed", failed.toString())
        .putString("apk", apk)
        // 同期して書く。
        .commit();
  }

  /**
   * 次の起動から使うバンドルを設定する。空文字 = 焼き込み。
   */
  private static void setStartPath(final Context c, final String build) {
    // Capacitor が起動時に読む設定。
    final String path = build.isEmpty() ? "" : bundleDir(c, build).getAbsolutePath();
    // commit writes at once, because prepareBoot calls this just before Capacitor reads the key.
    c.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
        .edit().putString("serverBasePath", path).commit();
  }

  // APK の版と更新時刻。変わったら状態を捨てる目印になる。
  private static String apkStamp(final Context c) {
    // Combines version code, version name and last update time, so reinstalling the same version
    // still changes the stamp. On error it returns the fixed "unknown", so repeated failures do
    // not reset the state each time.
    try {
      final PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
      final long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode()
          : pi.versionCode;
      return code + "/" + pi.versionName + "/" + pi.lastUpdateTime;
    } catch (final Exception e) {
      return "unknown";
    }
  }

  private static String label(final String build) {
    return build.isEmpty() ? "the app's own code" : build;
  }

  private static String hex(final byte[] raw) {
    final StringBuilder s = new StringBuilder(raw.length * 2);
    // Masking with 0xff keeps negative bytes as two lowercase digits, matching HASH.
    for (final byte b : raw) s.append(String.format("%02x", b & 0xff));
    return s.toString();
  }

  /**
   * Deletes children first because File.delete fails on a non-empty directory; failures are
   * ignored.
   */
  private static void deleteTree(final File f) {
    if (f == null || !f.exists()) return;
    final File[] children = f.isDirectory() ? f.listFiles() : null;
    if (children != null) {
      for (final File c : children) deleteTree(c);
    }
    //noinspection ResultOfMethodCallIgnored
    f.delete();
  }

  /**
   * 起動の最初、Bridge を作る前に呼ぶ。状態を整え、起動するバンドルの場所を決める。
   * 失敗したら焼き込みのコードで起動する。
   */
  public static void prepareBoot(final Context c) {
    // The reset check, coldStart and save share one lock and one save, and setStartPath runs after
    // the lock. Any exception sets an empty start path, so the packaged code starts.
    try {
      final WebUpdateState s;
      synchronized (LOCK) {
        final SharedPreferences prefs = prefs(c);
        s = readState(prefs);
        // apk が変わったら状態を捨てる。
        final String apk = apkStamp(c);
        // No stored stamp, or a different one, resets the state before coldStart sees it.
        if (!apk.equals(prefs.getString("apk", ""))) s.reset();
        // コールドスタートを状態に記録する。
        s.coldStart(build -> bundleReady(c, build), MAX_TRIAL_STARTS);
        save(prefs, s, apk);
      }
      setStartPath(c, s.active);
      // rolledBack is only logged here; info reports it to the web code and clears it.
      if (!s.rolledBack.isEmpty()) Log.w(TAG,
          "rolled back from " + s.rolledBack + " to " + label(s.active));
    } catch (final Exception e) {
      Log.e(TAG, "boot guard failed; starting the app's own code", e);
      setStartPath(c, "");
    }
  }
}
