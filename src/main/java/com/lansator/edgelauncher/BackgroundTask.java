/*
 * Runs one job on a single daemon worker thread and hands the result back on the main thread, in
 * the manner of AsyncTask. execute posts startTask to the main-thread Handler, and startTask calls
 * onPreExecute and then gives runTask to the executor. runTask calls doInBackground and posts its
 * result to onPostExecute. publishProgress posts to onProgressUpdate the same way. Each instance
 * has its own single-thread executor, so jobs given to one instance run one at a time, in the
 * order they were submitted.
 */
package com.lansator.edgelauncher;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AsyncTaskよりも汎用的なクラス。executeでタスクが始まり、doInBackgroundの処理を終えるとonPostExecuteが実行される。
 */
public abstract class BackgroundTask<Params, Progress, Result> {

  private ExecutorService executor;

  private Handler handler;

  private void deliverProgress(Progress progress) {
    onProgressUpdate(progress);
  }

  private void deliverResult(Result result) {
    onPostExecute(result);
  }

  /**
   * Daemon threads do not keep the process alive while a job is still running.
   */
  private static Thread newDaemonThread(Runnable r) {
    final Thread t = new Thread(r);
    t.setDaemon(true);
    return t;
  }

  private void runTask (final Params param) {
    final Result result = doInBackground(param);
    getHandler().post(() -> deliverResult(result));
  }

  private void startTask(final Params param) {
    onPreExecute();
    executor.execute(() -> runTask(param));
  }

  protected abstract Result doInBackground(Params param);

  protected abstract void onPostExecute(Result result);

  protected void onPreExecute() {
  }

  protected void onProgressUpdate(Progress progress) {}

  protected BackgroundTask() {
    executor =  Executors.newSingleThreadExecutor(BackgroundTask::newDaemonThread);
  }

  public void execute() {
    execute(null);
  }
  public void execute(final Params param) {
    // Because the call is posted rather than made directly, onPreExecute always runs on the main
    // thread, whichever thread calls execute.
    getHandler().post(() -> startTask(param));
  }

  public ExecutorService getExecutor() {
    return executor;
  }

  public Handler getHandler() {
    if (null == handler) {
      synchronized(BackgroundTask.class) {
        // メインスレッドのHandlerを遅延生成する
        handler = new Handler(Looper.getMainLooper());
      }
    }
    return handler;
  }

  public boolean isCancelled() {
    return executor == null || executor.isTerminated() || executor.isShutdown();
  }

  public void publishProgress(final Progress progress) {
    getHandler().post(() -> deliverProgress(progress));
  }

  public void shutDown() {
    if (executor != null) {
      executor.shutdownNow();
    }
  }
}
