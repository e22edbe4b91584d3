/*
 * Holds a fixed table of colour palettes, one per event id, each with a display label and light
 * and dark colours. Lookup goes by explicit id or by the template's id, with a fallback to the
 * first entry.
 */
package de.privario.app;

import java.util.Arrays;
import java.util.List;

final class EventStyles {
  private EventStyles() {}
  /**
   * The order matters, because the entry at index 0 is what the lookup returns when no id matches.
   */
  static final List<Palette> PALETTES = Arrays.asList(
      new Palette("default", "Terrakotta", 0xfffaf7ef, 0xffeee7d9, 0xff874019, 0xff171511, 0xff2a241c, 0xffffb887),
      new Palette("wedding", "Salbei", 0xfff7f7ee, 0xffe7ebde, 0xff365642, 0xff121915, 0xff222f25, 0xffbad8b6),
      new Palette("birthday", "Himbeere", 0xfffff5f1, 0xfff7e3eb, 0xff923753, 0xff21151c, 0xff392431, 0xffffaec9),
      new Palette("company", "Tiefblau", 0xfff2f6f9, 0xffe4edf4, 0xff28567a, 0xff101a24, 0xff213345, 0xffa8d3f6),
      new Palette("graduation", "Violett", 0xfff6f3fa, 0xffece5f4, 0xff5b477c, 0xff1b1624, 0xff2e253c, 0xffd5c0fc),
      new Palette("christmas", "Tannengrün", 0xfff4f7ef, 0xffe4ebdf, 0xff245443, 0xff111c18, 0xff22372e, 0xffabd9bf));

  /**
   * An empty id with a template uses the template's id, so ("", wedding template) gives "Salbei",
   * while an unknown id such as "xmas" gives "Terrakotta".
   */
  static Palette palette(String id, Frames.Template template) { String key = id.isEmpty() && template != null ? template.id() : id; for (Palette palette : PALETTES) if (palette.id().equals(key)) return palette; return PALETTES.get(0); }

  /**
   * The dark-prefixed fields mirror paper, card and accent.
   */
  record Palette(String id, String label, int paper, int card, int accent, int darkPaper, int darkCard, int darkAccent) {}
}
