/*
 * Lists the bound keys of a named key map from a JLine LineReader as documented entries, each
 * holding the raw key sequence, a readable form of it, a tag and help text. The constructor fills
 * the lookup tables once; supply then walks the map's bindings, translates each sequence with
 * translateKeySequence, derives a tag, drops ignored or undocumented entries and passes the rest
 * to a consumer. The tables depend on the reader's terminal, because special sequences are looked
 * up from its capabilities.
 */
package oracle.dbtools.raptor.console.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.jline.keymap.KeyMap;
import org.jline.reader.Binding;
import org.jline.reader.LineReader;
import org.jline.reader.Reference;
import org.jline.utils.InfoCmp;

/** Supplies key map data */
public class KeyMapSupplier {

  public interface KeyMapEntry {
    byte[] getKeySequence();

    String getTranslatedKeySeq();

    String getTag();

    String getDoc();
  }

  /**
   * Its terminal supplies the capability sequences, and its key maps are the ones listed.
   */
  private final LineReader reader;

  /**
   * Maps a raw terminal sequence to a label such as "<UP>"; checked before any
   * character-by-character translation.
   */
  private final Map<String, String> specialKeyTranslations;
  /**
   * Tags to leave out of the listing; entries with the form "key_" plus a translated sequence
   * match the tags supply builds for bindings that are not references.
   */
  private final Set<String> undocumentedTags;
  /**
   * Holds translated forms, not raw sequences, because supply compares after translating.
   */
  private final Set<String> ignoredKeyTranslations;

  public KeyMapSupplier(LineReader reader) {
    this.reader = reader;
    specialKeyTranslations = new HashMap<>();
    undocumentedTags = new HashSet<>();
    ignoredKeyTranslations = new HashSet<>();
    // This call must come first: defineUndocumentedTags reads specialKeyTranslations and calls
    // translateKeySequence, which both need the special table filled.
    defineSpecialKeySequences();
    defineUndocumentedTags();
  }

  public void supply(String keyMap, Consumer<KeyMapEntry> keyMapEntryConsumer) {
    @SuppressWarnings("unchecked")
    KeyMap<Binding> km = reader.getKeyMaps().get(keyMap);
    Map<String, Binding> boundKeys = km.getBoundKeys();
    for (String keySequence : boundKeys.keySet()) {
      Binding binding = boundKeys.get(keySequence);

      String translatedKeySequence = translateKeySequence(keySequence);
      if (ignoredKeyTranslations.contains(translatedKeySequence)) {
        continue;
      }

      // A reference named self-insert leaves the tag null and is skipped, since plain typed
      // characters need no help entry.
      String tag = null;
      if (binding instanceof Reference) {
        Reference ref = (Reference) binding;
        if (!"self-insert".equals(ref.name())) {
          tag = ref.name();
        }
      } else {
        /* Not a reference, make a tag up from the key sequence */
        tag = "key_" + translatedKeySequence;
      }
      if (tag == null || undocumentedTags.contains(tag)) {
        continue;
      }

      String doc = KeyMapHelp.getString(tag);

      // getBytes uses the platform default charset.
      keyMapEntryConsumer.accept(
          createKeyMapEntry(keySequence.getBytes(), translatedKeySequence, tag, doc));
    }
  }

  /**
   * Unlisted sequences are rendered character by character. Space becomes "<SP>", ESC (27)
   * "<ESC>", DEL (127) "<DEL>", and other control codes a caret plus the character 64 higher, so
   * code 1 gives "^A". ESC is tested before the general control range, so it never becomes "^[".
   * For example ESC followed by "[A" gives "<ESC>[A".
   */
  private String translateKeySequence(String key) {
    final String key2 = specialKeyTranslations.get(key);
    if (key2 != null) {
      return key2;
    } else {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < key.length(); i++) {
        char c = key.charAt(i);
        int ic = c;
        if (ic == 32) {
          sb.append("<SP>");
        } else if (ic == 27) {
          sb.append("<ESC>");
        } else if (ic == 127) {
          sb.append("<DEL>");
        } else if (ic < 32) {
          sb.append("^").append((char) (64 + ic));
        } else {
          sb.append(c);
        }
      }
      return sb.toString();
    }
  }

  private void defineSpecialKeySequences() {
    addSpecialKeySequence(key(InfoCmp.Capability.key_up), "<UP>");
    addSpecialKeySequence(key(InfoCmp.Capability.key_down), "<DOWN>");
    addSpecialKeySequence(key(InfoCmp.Capability.key_left), "<LEFT>");
    addSpecialKeySequence(key(InfoCmp.Capability.key_right), "<RIGHT>");
    addSpecialKeySequence(key(InfoCmp.Capability.key_home), "<HOME>");
    addSpecialKeySequence(key(InfoCmp.Capability.key_end), "<END>");
    addSpecialKeySequence(key(InfoCmp.Capability.key_dc), "<DC>");
    addSpecialKeySequence(key(InfoCmp.Capability.key_dl), "<DL>");
    addSpecialKeySequence(key(InfoCmp.Capability.key_ic), "<IC>");

    // KeyMap.translate turns the caret notation into real control characters, so the key matches
    // the raw sequence stored in the bound-key map.
    addSpecialKeySequence(KeyMap.translate("^[[1;5C"), "^<RIGHT>");
    addSpecialKeySequence(KeyMap.translate("^[[1;5D"), "^<LEFT>");

    // KeyMap.alt prefixes ESC, which gives the label its leading "<ESC>".
    addSpecialKeySequence(KeyMap.alt(key(InfoCmp.Capability.key_right)), "<ESC><RIGHT>");
    addSpecialKeySequence(KeyMap.alt(key(InfoCmp.Capability.key_left)), "<ESC><LEFT>");

    // this key is not shown
    ignoredKeyTranslations.add("<ESC>[3;5~");
  }

  /**
   * May return null when the terminal lacks the capability; addSpecialKeySequence then skips it.
   */
  private String key(InfoCmp.Capability capability) {
    return KeyMap.key(reader.getTerminal(), capability);
  }

  private void addSpecialKeySequence(String key, String translatedKey) {
    if (key != null) {
      specialKeyTranslations.put(key, translatedKey);
    }
  }

  private void defineUndocumentedTags() {
    /* Special cases for closing */
    undocumentedTags.add("insert-close-paren");
    undocumentedTags.add("insert-close-square");
    undocumentedTags.add("insert-close-curly");
    /* Accept line related */
    undocumentedTags.add("accept-line");
    undocumentedTags.add("accept-and-hold");
    undocumentedTags.add("accept-line-and-down-history");
    /* Obscure ones ;) */
    undocumentedTags.add("do-lowercase-version");
    undocumentedTags.add("edit-and-execute-command");
    undocumentedTags.add("infer-next-history");
    undocumentedTags.add("terminal-focus-in");
    undocumentedTags.add("terminal-focus-out");
    /* History search */
    undocumentedTags.add("history-incremental-search-backward");
    undocumentedTags.add("history-incremental-search-forward");
    undocumentedTags.add("history-search-backward");
    undocumentedTags.add("history-search-forward");
    undocumentedTags.add("vi-history-search-backward");
    undocumentedTags.add("vi-history-search-forward");
    undocumentedTags.add("vi-repeat-search");
    undocumentedTags.add("vi-rev-repeat-search");
    /* Jumping */
    undocumentedTags.add("vi-fetch-history");
    undocumentedTags.add("character-search");
    undocumentedTags.add("character-search-backward");
    undocumentedTags.add("begin-paste");
    undocumentedTags.add("self-insert-unmeta");
    undocumentedTags.add("reverse-menu-complete");
    undocumentedTags.add("put-replace-selection");
    undocumentedTags.add("vi-replace");
    /* Etc */
    undocumentedTags.add("vi-substitute");
    undocumentedTags.add("vi-goto-column");
    undocumentedTags.add("vi-insert-comment");
    undocumentedTags.add("vi-digit-or-beginning-of-line");
    undocumentedTags.add("vi-repeat-change");
    undocumentedTags.add("vi-oper-swap-case");
    undocumentedTags.add("beginning-of-history");
    undocumentedTags.add("end-of-history");
    undocumentedTags.add("key_<ESC>OP");
    undocumentedTags.add("key_<ESC>OQ");
    undocumentedTags.add("key_<ESC>OR");
    undocumentedTags.add("key_<ESC>OS");
    undocumentedTags.add("key_<ESC>OE");
    undocumentedTags.add("key_<ESC>OM");
    /* Mouse key */
    undocumentedTags.add("<MOUSE>");
    undocumentedTags.add("cl-collect-garbage");

    /* Terminal key sequences starting with ESC [ that have no special translation */
    Stream.of(InfoCmp.Capability.values())
        .filter(c -> c.name().startsWith("key_"))
        .map(this::key)
        .forEach(k -> {
          if (k != null && !specialKeyTranslations.containsKey(k)
              && k.startsWith(new String(new byte[] { 27, '[' }))) {
            undocumentedTags.add("key_" + translateKeySequence(k));
          }
        });
  }

  private KeyMapEntry createKeyMapEntry(byte[] keySequence, String translatedKeySequence,
      String tag, String doc) {
    return new KeyMapEntry() {
      @Override
      public byte[] getKeySequence() {
        return keySequence;
      }

      @Override
      public String getTranslatedKeySeq() {
        return translatedKeySequence;
      }

      @Override
      public String getTag() {
        return tag;
      }

      @Override
      public String getDoc() {
        return doc;
      }
    };
  }
}
