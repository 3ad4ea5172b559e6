// Stand-in for the dialogs Paper builds from Dialog.create: holds what the plug-in set and runs a button's callback on a click.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.action.DialogActionCallback;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

public final class StandinDialog implements Dialog {
    /** The stand-in's dialogs have no inputs, so every click sends back an empty response. */
    private static final DialogResponseView EMPTY_RESPONSE = new DialogResponseView() { };

    private final Base base;
    private final MultiAction type;

    private StandinDialog(Base base, MultiAction type) {
        this.base = base;
        this.type = type;
    }

    /** What Dialog.create does: hands the plug-in a builder, then builds the dialog it set up. */
    public static StandinDialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        EntryBuilder entry = new EntryBuilder();
        value.accept(() -> entry);
        if (entry.base == null) throw new IllegalStateException("The dialog has no base");
        if (entry.type == null) throw new IllegalStateException("The dialog has no type");
        return new StandinDialog(entry.base, entry.type);
    }

    public Component title() { return base.title(); }

    public List<Component> body() { return base.body(); }

    public List<Component> buttonLabels() {
        List<Component> labels = new ArrayList<>();
        for (Button b : type.buttons()) labels.add(b.label());
        return labels;
    }

    /** One per button; a button without a tooltip has an empty one. */
    public List<Component> buttonTooltips() {
        List<Component> tips = new ArrayList<>();
        for (Button b : type.buttons()) tips.add(b.tooltip() == null ? Component.empty() : b.tooltip());
        return tips;
    }

    public int columns() { return type.columns(); }

    public boolean canCloseWithEscape() { return base.canCloseWithEscape(); }

    /** Whether the client closes the dialog after a button is clicked. */
    public boolean closesOnClick() { return base.afterAction() == DialogBase.DialogAfterAction.CLOSE; }

    /**
     * Clicks button index (0-based) for who: runs its custom-click callback with an empty
     * response, unless the callback has used up the uses its options allow. Closes nothing.
     */
    public void click(int index, Audience who) {
        List<Button> buttons = type.buttons();
        if (index < 0 || index >= buttons.size()) {
            throw new IllegalArgumentException("No button " + index + ": the dialog has " + buttons.size());
        }
        // Only custom-click actions run; a button with any other kind of action, such as a static
        // click event, does nothing here, where a real client would carry it out.
        if (buttons.get(index).action() instanceof ClickAction click) click.run(who);
    }

    /** What DialogBase.builder(..).build() makes. */
    private record Base(Component title, boolean canCloseWithEscape, DialogBase.DialogAfterAction afterAction,
                       List<Component> body) implements DialogBase {
    }

    public static final class BaseBuilder implements DialogBase.Builder {
        private final Component title;
        private boolean canCloseWithEscape = true;
        private DialogBase.DialogAfterAction afterAction = DialogBase.DialogAfterAction.CLOSE;
        private List<Component> body = List.of();

        public BaseBuilder(Component title) { this.title = Objects.requireNonNull(title, "title"); }

        @Override
        public DialogBase.Builder canCloseWithEscape(boolean canCloseWithEscape) {
            this.canCloseWithEscape = canCloseWithEscape;
            return this;
        }

        @Override
        public DialogBase.Builder afterAction(DialogBase.DialogAfterAction afterAction) {
            this.afterAction = Objects.requireNonNull(afterAction, "afterAction");
            return this;
        }

        @Override
        public DialogBase.Builder body(List<? extends DialogBody> body) {
            List<Component> lines = new ArrayList<>();
            for (DialogBody part : body) {
                if (!(part instanceof PlainBody plain)) throw new IllegalArgumentException("Unknown dialog body: " + part);
                lines.add(plain.contents());
            }
            this.body = List.copyOf(lines);
            return this;
        }

        @Override
        public DialogBase build() { return new Base(title, canCloseWithEscape, afterAction, body); }
    }

    /** What DialogBody.plainMessage makes. */
    public record PlainBody(Component contents) implements PlainMessageDialogBody {
        public PlainBody {
            Objects.requireNonNull(contents, "contents");
        }
    }

    /** What ActionButton.create makes; the tooltip and the action may be null. */
    public record Button(Component label, Component tooltip, int width, DialogAction action) implements ActionButton {
        public Button {
            Objects.requireNonNull(label, "label");
            if (width < 1 || width > 1024) throw new IllegalArgumentException("Button width must be 1-1024, was " + width);
        }
    }

    /** What DialogAction.customClick makes: the callback, usable as many times as its options allow. */
    public static final class ClickAction implements DialogAction.CustomClickAction {
        private final DialogActionCallback callback;
        private int usesLeft;

        public ClickAction(DialogActionCallback callback, ClickCallback.Options options) {
            this.callback = Objects.requireNonNull(callback, "callback");
            // Only the use count is kept and the options' lifetime is ignored, so a callback here
            // never expires with time as an Adventure click callback does.
            this.usesLeft = options.uses();
        }

        void run(Audience who) {
            if (usesLeft == 0) return;
            if (usesLeft != ClickCallback.UNLIMITED_USES) usesLeft--;
            callback.accept(EMPTY_RESPONSE, who);
        }
    }

    /** What DialogType.multiAction(..).build() makes. */
    private record MultiAction(List<Button> buttons, int columns) implements MultiActionType {
    }

    public static final class MultiActionBuilder implements DialogType.MultiActionTypeBuilder {
        private final List<Button> buttons = new ArrayList<>();
        private int columns = 2;

        public MultiActionBuilder(List<ActionButton> actions) {
            if (actions.isEmpty()) throw new IllegalArgumentException("A multi-action dialog needs at least one button");
            for (ActionButton a : actions) {
                if (!(a instanceof Button b)) throw new IllegalArgumentException("Unknown dialog button: " + a);
                buttons.add(b);
            }
        }

        @Override
        public DialogType.MultiActionTypeBuilder columns(int columns) {
            if (columns < 1) throw new IllegalArgumentException("Columns must be at least 1, was " + columns);
            this.columns = columns;
            return this;
        }

        @Override
        public MultiActionType build() { return new MultiAction(List.copyOf(buttons), columns); }
    }

    /** The builder RegistryBuilderFactory.empty() hands out inside Dialog.create. */
    private static final class EntryBuilder implements DialogRegistryEntry.Builder {
        private Base base;
        private MultiAction type;

        @Override
        public DialogRegistryEntry.Builder base(DialogBase base) {
            if (!(base instanceof Base b)) throw new IllegalArgumentException("Unknown dialog base: " + base);
            this.base = b;
            return this;
        }

        @Override
        public DialogRegistryEntry.Builder type(DialogType type) {
            // Only multi-action dialogs can be built; Paper's notice, confirmation, dialog-list
            // and server-links types are refused here.
            if (!(type instanceof MultiAction m)) throw new IllegalArgumentException("Unknown dialog type: " + type);
            this.type = m;
            return this;
        }
    }
}
