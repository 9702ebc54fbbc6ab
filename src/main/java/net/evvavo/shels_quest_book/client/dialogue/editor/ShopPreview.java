/*
 * Opens a preview shop screen from a Base64 "view" field: the bytes are decoded, size-checked,
 * read as a ShopView and shown with the parent as the screen to return to.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonObject;

import io.netty.buffer.Unpooled;

import java.util.Base64;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.evvavo.shels_quest_book.client.shop.ShopScreen;
import net.evvavo.shels_quest_book.shop.runtime.ShopView;

class ShopPreview {
    private ShopPreview() {
    }

    static void open(WandScreen parent, JsonObject data) {
        byte[] bytes = Base64.getDecoder().decode(data.get("view").getAsString());
        // Payloads over 650000 bytes are rejected before any reading.
        if (bytes.length > 650000)
            throw new IllegalArgumentException("Invalid preview size");
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        try {
            Minecraft.m_91087_().m_91152_(ShopScreen.preview(ShopView.read(buf), parent));
        } finally {
            // Released in finally, so a failed read still frees the buffer.
            buf.release();
        }
    }
}
