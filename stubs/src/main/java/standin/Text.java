// Part of the Paper stand-in: renders a component as the plain text a person at the console reads, with
// each click command in brackets after the text it sits on.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class Text {
    private Text() { }

    public static String plain(Component c) {
        if (c == null) return "";
        StringBuilder sb = new StringBuilder();
        flatten(c, sb);
        return sb.toString();
    }

    private static void flatten(Component c, StringBuilder sb) {
        if (c instanceof TextComponent t) sb.append(t.content());
        else sb.append(PlainTextComponentSerializer.plainText().serialize(c.children(java.util.List.of())));
        for (Component child : c.children()) flatten(child, sb);
        ClickEvent click = c.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND) {
            sb.append(" [").append(click.value()).append(']');
        }
    }
}
