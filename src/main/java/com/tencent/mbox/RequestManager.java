package com.tencent.mbox;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// 请求队列: 两个工作线程 (TaskWorker) 依次取出请求, 经 HttpConnection 发出, 把应答交给请求的 RequestHandler.
// flush() 启动 (或重新启动) 工作线程, suspend() 让它们停下 (队列保留), resume() 作废队列中和正在进行的请求.
final class RequestManager {

	private AppController context;
	// 队列最多保留的请求数, 超出时丢弃最早的
	private int capacity;
	private Vector queue = new Vector();
	private Object lock = new Object();
	private boolean running;
	// 当前轮次, resume() 加一; 旧轮次请求的应答不再交出
	private int round;
	// [0] 普通优先级 (不取 1 类请求), [1] 高优先级
	private TaskWorker[] workers = new TaskWorker[2];

	RequestManager(AppController context, int capacity) {
		this.context = context;
		this.capacity = capacity;
		flush();
	}

	// 启动工作线程 (还活着的保留)
	public final void flush() {
		synchronized (lock) {
			running = true;
			for (int i = 0; i < workers.length; i++) {
				if (workers[i] == null || !workers[i].isAlive()) {
					startWorker(i);
				}
			}
			lock.notifyAll();
		}
	}

	// 停下工作线程; 等待中的线程立即结束, 正在联网的线程交出这次应答后结束
	public final void suspend() {
		synchronized (lock) {
			running = false;
			for (int i = 0; i < workers.length; i++) {
				workers[i] = null;
			}
			lock.notifyAll();
		}
	}

	// 作废已排队和正在进行的请求; 正忙于作废请求的工作线程由新线程接替
	public final void resume() {
		synchronized (lock) {
			queue.removeAllElements();
			round++;
			for (int i = 0; i < workers.length; i++) {
				if (workers[i] != null && workers[i].isTaskBusy) {
					startWorker(i);
				}
			}
		}
	}

	public final void enqueue(Config task) {
		synchronized (lock) {
			if (queue.size() >= capacity) {
				queue.removeElementAt(0);
			}
			task.round = round;
			queue.addElement(task);
			lock.notifyAll();
		}
	}

	private void startWorker(int i) {
		workers[i] = new TaskWorker(this);
		workers[i].setPriority(i == 0 ? Thread.NORM_PRIORITY : Thread.NORM_PRIORITY + 1);
		workers[i].start();
	}

	// 供 TaskWorker 调用: 被 suspend() 停下或被 resume() 替换的线程得到 false
	static boolean isRunning(RequestManager manager) {
		synchronized (manager.lock) {
			if (manager.running) {
				for (int i = 0; i < manager.workers.length; i++) {
					if (manager.workers[i] == Thread.currentThread()) {
						return true;
					}
				}
			}
			return false;
		}
	}

	static Object getLock(RequestManager manager) {
		return manager.lock;
	}

	static Vector getQueue(RequestManager manager) {
		return manager.queue;
	}

	// 工作线程执行一个请求; busy: 交出应答后工作线程的 isTaskBusy (TaskWorker 传 false)
	static void dispatch(RequestManager manager, Config task, TaskWorker worker, boolean busy) {
		synchronized (manager.lock) {
			if (task.round != manager.round) {
				return;
			}
			worker.isTaskBusy = true;
		}
		manager.send(task);
		synchronized (manager.lock) {
			if (task.round != manager.round) {
				return;
			}
		}
		if (task.response != null) {
			task.handler.handleResponse(task);
		} else {
			task.handler.handleFailure(task);
		}
		worker.isTaskBusy = busy;
	}

	// POST (或 GET) 请求并读取整个应答
	private void send(Config task) {
		HttpConnection conn = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			conn = (HttpConnection) Connector.open(task.url);
			conn.setRequestMethod(task.method);
			conn.setRequestProperty("User-Agent", context.getUserAgent());
			if (task.body != null) {
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				conn.setRequestProperty("Content-Length", String.valueOf(task.body.length));
				out = conn.openOutputStream();
				out.write(task.body);
				out.close();
				out = null;
			}
			int code = conn.getResponseCode();
			if (code != HttpConnection.HTTP_OK) {
				task.error = "联网失败 (" + code + ")";
				return;
			}
			in = conn.openInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			task.response = bytes.toByteArray();
		} catch (Exception e) {
			task.error = "联网失败: " + e.toString();
		} finally {
			try {
				if (out != null) out.close();
				if (in != null) in.close();
				if (conn != null) conn.close();
			} catch (Exception e) {
			}
		}
	}
}
