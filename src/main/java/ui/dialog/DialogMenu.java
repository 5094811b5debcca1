package ui.dialog;

/** GameCenterScreen 中未使用字段的类型。 */
public final class DialogMenu {
}
