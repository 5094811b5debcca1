/*
 * Runs a script module loaded through GameContext and logs each command it executes. One fixture
 * checks arguments, results and a conditional jump; the other checks that a missing module gives a
 * runner that does nothing.
 */
package app.script;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.anim.GameContext;

/**
 * 脚本库：从 /res/ks/<context>_script.bin 载入模块（测试数据在 src/test/resources/res/ks/）。
 */
public class ScriptBankTest {

	/**
	 * This log is static and shared by both fixtures, so each run empties it first.
	 */
	static final StringBuffer log = new StringBuffer();

	static final CommandHandler handler = new CommandHandler() {
		public void execute(ExecContext exec, int cmd) {
			log.append(cmd).append(' ');
			if (cmd == 1) {
				// The logged order is intArg(0), stringArg(1), intArg(2), where argument 0 is the
				// last value pushed.
				log.append(exec.intArg(0)).append(exec.stringArg(1)).append(exec.intArg(2)).append(' ');
				exec.setResult(0);
			}
		}
	};

	/** s3_script.bin：标签 0 "main" = 压 300、串 "hello"、值槽 0，调用 1，结果为 0 时跳到标签 1；标签 1 "next" = 调用 2。 */
	public static final class Load implements Runnable {
		public void run() {
			log.setLength(0);
			GameContext context = new GameContext("s3.bin", false);
			ScriptRunner runner = context.scripts.getRunner(1);
			// This fills global slot 0, which the script pushes as its third value.
			runner.setValue(0, 7);
			runner.start(0);
			// The handler must be attached before the first update, because opcode 3 calls it
			// directly.
			runner.attach(handler);
			ScriptEngine.bind(context);
			ScriptEngine.current.update();
			// Trace: pushes 300, "hello" and slot 0 = 7; command 1 logs "7hello300" and returns 0;
			// 0 equals the jump value, so label 1 runs command 2.
			assertEquals("1 7hello300 2 ", log.toString());
		}
	}

	/** 没有 s3none_script.bin：运行者照常发放，启动后立即结束，不抛出。 */
	public static final class Missing implements Runnable {
		public void run() {
			log.setLength(0);
			ScriptBank bank = new GameContext("s3none.bin", false).scripts;
			ScriptRunner runner = bank.getRunner(2);
			runner.setValue(1, 5);
			// With no procedures, label 0 is out of range and the runner ends immediately.
			runner.start(0);
			runner.attach(handler);
			bank.update();
			// release must empty the bank's runner list without any script having run.
			bank.release();
			assertEquals("", log.toString());
		}
	}

	@Test
	public void loadsModuleAndRunsIt() throws Exception {
		support.Midp.run("support.TestHost", Load.class);
	}

	@Test
	public void missingModuleGivesEmptyScript() throws Exception {
		support.Midp.run("support.TestHost", Missing.class);
	}
}
