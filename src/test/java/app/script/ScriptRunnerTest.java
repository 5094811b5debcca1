/*
 * Builds small modules directly in memory, without a loader, and drives one runner frame by frame.
 * A handler logs each command with its argument count, and the tests compare that log against
 * expected traces of arguments, results, waits, jumps and labels.
 */
package app.script;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 解释器规则：参数与结果、等待、跳转、未知标签。
 */
public class ScriptRunnerTest {

	private final StringBuffer log = new StringBuffer();
	private ScriptRunner runner;

	/** 记下每个命令和它的参数；1 返回两参数之和，9 返回 1，30 跳到标签，31 等待。 */
	private final CommandHandler handler = new CommandHandler() {
		public void execute(ExecContext exec, int cmd) {
			// top - mark is the number of arguments passed to this command.
			log.append(cmd).append(':').append(exec.stack.top - exec.stack.mark).append(' ');
			if (cmd == 1)
				exec.setResult(exec.intArg(0) + exec.intArg(1));
			if (cmd == 2 || cmd == 31)
				log.append(exec.intArg(0)).append(' ');
			if (cmd == 3)
				log.append(exec.stringArg(0)).append(' ');
			if (cmd == 9)
				exec.setResult(1);
			if (cmd == 30)
				runner.gotoLabel(exec.stringArg(0));
			if (cmd == 31)
				exec.waitFrames(exec.intArg(0));
		}
	};

	/** 每个过程是 {名字串号, type, data, extra, ...}；串池项的 extra 为 1，与载入器一致。 */
	private void load(String[] strings, int[][] procs) {
		ScriptModule module = new ScriptModule(0);
		module.stackSize = 16;
		module.globalCount = 2;
		module.procs = new ProcDef[procs.length];
		for (int i = 0; i < strings.length; i++)
			module.strings.addElement(strings[i]);
		for (int i = 0; i < procs.length; i++) {
			ProcDef proc = module.procs[i] = new ProcDef();
			proc.nameIndex = procs[i][0];
			// An entry holds a name index followed by triples, so integer division gives the op
			// count. For example, 10 values give 3 ops.
			proc.codeLength = procs[i].length / 3;
			proc.code = new ScriptValue[proc.codeLength];
			for (int j = 0; j < proc.codeLength; j++) {
				ScriptValue op = proc.code[j] = new ScriptValue();
				op.type = procs[i][1 + 3 * j];
				op.data = procs[i][2 + 3 * j];
				op.extra = procs[i][3 + 3 * j];
			}
		}
		// The bank never loads anything here, so it can be given a null context.
		runner = new ScriptRunner(new ScriptBank(null), module);
		runner.attach(handler);
	}

	private void frame() {
		runner.update();
		log.append("| ");
	}

	@Test
	public void argumentsResultsAndWaits() {
		load(new String[] { "main", "hi" }, new int[][] { { 0,
				0, 5, 0, 0, 7, 0, 3, 1, 0, // 1(5, 7) → 12
				6, 1, 0, 0, 4, 0, 5, 1, 0, 3, 2, 0, // 值槽 1 = 12；2(4, 12)，之后参数清空
				0, 2, 0, 3, 31, 0, // 等 2 帧
				2, 1, 1, 3, 3, 0 } }); // 3("hi")
		runner.start(0);
		for (int i = 0; i < 4; i++)
			frame();
		// Trace: 5+7 = 12 goes to slot 1, command 2 gets 4 and 12, and command 31 waits 2. The
		// second frame only counts down, and the third frame runs command 3 with "hi".
		assertEquals("1:2 2:2 12 31:1 2 | | 3:1 hi | | ", log.toString());
	}

	@Test
	public void jumpsAndValues() {
		load(new String[] { "main" }, new int[][] {
				{ 0, 8, 0, 0 }, // 跳到值槽 0 里的标签
				{ 0, 3, 5, 0 },
				{ 0, 3, 9, 0, 4, 3, 0, 0, 1, 0, 4, 1, 1, 3, 6, 0 }, // 9 的结果 1 不等于 0 不跳；1 等于 1 跳到标签 1
				{ 0, 3, 6, 0 } });
		runner.setValue(0, 2);
		runner.start(0);
		frame();
		frame();
		// Slot 0 holds 2, so the script jumps to label 2. Command 9 returns 1, which is not 0, so
		// there is no jump; then 1 equals 1, so it jumps to label 1 and command 5 runs. Command 6
		// never runs.
		assertEquals("9:0 5:0 | | ", log.toString());
	}

	@Test
	public void gotoLabelAndUnknownLabelEndsScript() {
		load(new String[] { "main", "b", "nope" }, new int[][] {
				{ 0, 2, 1, 1, 3, 30, 0, 3, 6, 0 },
				{ 1, 3, 5, 0, 2, 2, 1, 3, 30, 0, 3, 6, 0 } });
		runner.start(0);
		frame();
		frame();
		// "b" switches to label 1 in the middle of the frame. "nope" matches no label and ends the
		// script, so neither command 6 runs.
		assertEquals("30:1 5:0 30:1 | | ", log.toString());
	}

	@Test
	public void pushedValueAndResetWakeTheScript() {
		load(new String[] { "main" }, new int[][] { { 0, 0, 50, 0, 3, 31, 0, 3, 2, 0 } });
		runner.start(0);
		frame();
		runner.push(4);
		runner.setWait(0);
		frame();
		// The pushed 4 becomes the only argument of command 2 once setWait(0) lets the second
		// frame run.
		assertEquals("31:1 50 | 2:1 4 | ", log.toString());
	}
}
