package app.script;

/**
 * 脚本的本地命令处理者：参数与结果经 ExecContext 传递。
 */
public interface CommandHandler
{
    void execute(ExecContext exec, int cmd);
}
