// Stand-in for Paper's item byte serialization (own simple format) (not Paper's code): only what the plug-in and the stand-in server need.
package dev.rentavan.standin.item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

/**
 * ItemStack bytes: material, amount, then the meta (names, lore, model data, keys, flags and the data container).
 * Text components with colour/decorations/font round-trip exactly; other components go through MiniMessage.
 */
public final class ItemCodec {
    /**
     * Paper's ItemStack.serializeAsBytes writes compressed NBT tagged with a data version, but
     * this stub writes its own layout opened by this marker. Bytes from one cannot be read by the
     * other. deserialize rejects any array that does not start with the marker.
     */
    private static final int MAGIC = 0x53544931;
    private static final TextDecoration[] DECORATIONS = TextDecoration.values();

    private ItemCodec() {
    }

    /** Plain text of a component. */
    public static String text(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    public static byte[] serialize(ItemStack item, StandInItemMeta meta) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            writeString(out, item.getType().name());
            out.writeInt(item.getAmount());
            out.writeBoolean(meta != null);
            if (meta != null) {
                writeMeta(out, meta);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserialize(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != MAGIC) {
                throw new IllegalArgumentException("Not serialized item data");
            }
            String name = readString(in);
            Material type = Material.matchMaterial(name);
            if (type == null) {
                throw new IllegalArgumentException("Unknown material " + name);
            }
            ItemStack item = new ItemStack(type, in.readInt());
            if (in.readBoolean()) {
                item.setItemMeta(readMeta(in));
            }
            return item;
        } catch (IOException e) {
            throw new IllegalArgumentException("Corrupt item data", e);
        }
    }

    private static void writeMeta(DataOutputStream out, StandInItemMeta meta) throws IOException {
        writeNullableComponent(out, meta.displayName);
        writeNullableComponent(out, meta.itemName);
        List<Component> lore = meta.lore == null ? List.of() : meta.lore;
        out.writeInt(lore.size());
        for (Component line : lore) {
            writeComponent(out, line);
        }
        out.writeBoolean(meta.customModelData != null);
        if (meta.customModelData != null) {
            StandInCustomModelData data = meta.customModelData;
            out.writeInt(data.getFloats().size());
            for (Float f : data.getFloats()) {
                out.writeFloat(f);
            }
            out.writeInt(data.getFlags().size());
            for (Boolean b : data.getFlags()) {
                out.writeBoolean(b);
            }
            out.writeInt(data.getStrings().size());
            for (String s : data.getStrings()) {
                writeString(out, s);
            }
            out.writeInt(data.getColors().size());
            for (Color c : data.getColors()) {
                out.writeInt(c.asRGB());
            }
        }
        writeString(out, meta.itemModel == null ? "" : meta.itemModel.asString());
        writeString(out, meta.tooltipStyle == null ? "" : meta.tooltipStyle.asString());
        out.writeBoolean(meta.hideTooltip);
        out.writeByte(meta.glintOverride == null ? -1 : meta.glintOverride ? 1 : 0);
        Map<NamespacedKey, Object> raw = meta.data.raw();
        out.writeInt(raw.size());
        for (Map.Entry<NamespacedKey, Object> entry : raw.entrySet()) {
            writeString(out, entry.getKey().asString());
            if (entry.getValue() instanceof byte[] b) {
                out.writeByte('B');
                out.writeInt(b.length);
                out.write(b);
            } else {
                out.writeByte('S');
                writeString(out, (String) entry.getValue());
            }
        }
    }

    private static StandInItemMeta readMeta(DataInputStream in) throws IOException {
        StandInItemMeta meta = new StandInItemMeta();
        meta.displayName = readNullableComponent(in);
        meta.itemName = readNullableComponent(in);
        List<Component> lore = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) {
            lore.add(readComponent(in));
        }
        meta.lore(lore);
        if (in.readBoolean()) {
            StandInCustomModelData data = new StandInCustomModelData();
            List<Float> floats = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--) {
                floats.add(in.readFloat());
            }
            List<Boolean> flags = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--) {
                flags.add(in.readBoolean());
            }
            List<String> strings = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--) {
                strings.add(readString(in));
            }
            List<Color> colors = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--) {
                colors.add(Color.fromRGB(in.readInt()));
            }
            data.setFloats(floats);
            data.setFlags(flags);
            data.setStrings(strings);
            data.setColors(colors);
            meta.customModelData = data;
        }
        meta.itemModel = NamespacedKey.fromString(readString(in));
        meta.tooltipStyle = NamespacedKey.fromString(readString(in));
        meta.hideTooltip = in.readBoolean();
        byte glint = in.readByte();
        meta.glintOverride = glint < 0 ? null : glint == 1;
        for (int i = in.readInt(); i > 0; i--) {
            NamespacedKey key = NamespacedKey.fromString(readString(in));
            if (in.readByte() == 'B') {
                byte[] value = new byte[in.readInt()];
                in.readFully(value);
                meta.data.raw().put(key, value);
            } else {
                meta.data.raw().put(key, readString(in));
            }
        }
        return meta;
    }

    private static void writeNullableComponent(DataOutputStream out, Component component) throws IOException {
        out.writeBoolean(component != null);
        if (component != null) {
            writeComponent(out, component);
        }
    }

    private static Component readNullableComponent(DataInputStream in) throws IOException {
        return in.readBoolean() ? readComponent(in) : null;
    }

    private static void writeComponent(DataOutputStream out, Component component) throws IOException {
        Style style = component.style();
        if (!(component instanceof TextComponent text) || style.clickEvent() != null || style.hoverEvent() != null
                || style.insertion() != null) {
            out.writeByte('M');
            writeString(out, MiniMessage.miniMessage().serialize(component));
            return;
        }
        out.writeByte('T');
        writeString(out, text.content());
        out.writeInt(style.color() == null ? -1 : style.color().value());
        for (TextDecoration decoration : DECORATIONS) {
            out.writeByte(style.decoration(decoration).ordinal());
        }
        writeString(out, style.font() == null ? "" : style.font().asString());
        out.writeInt(component.children().size());
        for (Component child : component.children()) {
            writeComponent(out, child);
        }
    }

    private static Component readComponent(DataInputStream in) throws IOException {
        if (in.readByte() == 'M') {
            return MiniMessage.miniMessage().deserialize(readString(in));
        }
        String content = readString(in);
        Style.Builder style = Style.style();
        int color = in.readInt();
        if (color >= 0) {
            NamedTextColor named = NamedTextColor.namedColor(color);
            style.color(named != null ? named : TextColor.color(color));
        }
        for (TextDecoration decoration : DECORATIONS) {
            style.decoration(decoration, TextDecoration.State.values()[in.readByte()]);
        }
        String font = readString(in);
        if (!font.isEmpty()) {
            style.font(Key.key(font));
        }
        List<Component> children = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) {
            children.add(readComponent(in));
        }
        return Component.text(content, style.build()).children(children);
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
