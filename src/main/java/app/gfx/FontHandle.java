package app.gfx;

/** TextRenderer 中未使用字段的类型。 */
final class FontHandle {
}
