// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

/** Text made of styled pieces. */
public interface FormattedText {
    /** Gives each piece with its style (merged over style) to consumer, stopping at the first non-empty result. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    /**
     * The real FormattedText gathers this through an unstyled visit overload that this stub lacks;
     * here the styled visit with the empty style is used, which gives the same text.
     */
    default String getString() {
        StringBuilder text = new StringBuilder();
        visit((style, piece) -> {
            text.append(piece);
            return Optional.empty();
        }, Style.f_131099_);
        return text.toString();
    }

    /** Plain text without a style. */
    static FormattedText m_130775_(String text) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
                return consumer.accept(style, text);
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }

    /** The parts one after another. */
    static FormattedText m_130773_(FormattedText... parts) {
        List<FormattedText> list = List.of(parts);
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
                for (FormattedText part : list) {
                    Optional<T> result = part.visit(consumer, style);
                    if (result.isPresent()) return result;
                }
                return Optional.empty();
            }

            @Override
            public String toString() {
                return getString();
            }
        };
    }

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
