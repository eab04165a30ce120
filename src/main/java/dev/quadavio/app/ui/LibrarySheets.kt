/*
 * Compose bodies for the library's sheets: picking, making, editing and deleting instances, a
 * project's page, and a prompt to remove packs that came with another. Each reads AppState and
 * hands taps to its methods, and many close or swap the sheet by setting s.sheet. Edit opens the
 * delete sheet, and that sheet's "Keep it" goes back to Edit. SaveCopyButton serves both of them
 * and is off while s.exporting is set. ProjectSheet picks one action block from the project's
 * verdict.
 */
package dev.quadavio.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import dev.quadavio.app.AppState
import dev.quadavio.app.Inst
import dev.quadavio.app.Instances
import dev.quadavio.app.R
import dev.quadavio.app.Requirements
import dev.quadavio.app.Sheet
import dev.quadavio.app.Verdict

/** A sheet's heading, with the gap under it. */
@Composable
private fun Title(s: String) {
  Txt(s, Type.heading)
  VSpace(20.dp)
}

/** The instance picker. Tapping one switches to it. */
@Composable
fun PickInstanceSheet(s: AppState, sh: Sheet.PickInstance) {
  // sh.into changes only the heading; the list and what a tap does are the same either way.
  Title(if (sh.into) "Install into" else "Instance")
  Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    for (inst in s.instances) {
      Panel(
        Modifier.fillMaxWidth().tap {
          // Switches first, then clears the sheet, so the picker closes once the switch is asked
          // for.
          s.pickInstance(inst.id)
          s.sheet = null
        },
      ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
          InstPic(s, inst, Modifier.size(96.dp, 54.dp), 12.dp)
          Column(Modifier.weight(1f)) {
            Txt(inst.name, Type.row, maxLines = 1)
            Txt(instLine(s, inst), Type.body, maxLines = 1)
          }
          // The chip marks the instance whose id matches s.current.
          if (inst.id == s.current) Chip("Picked", true)
        }
      }
    }
  }
}

/** A new instance: no mods on, no packs, no worlds; game settings come from the current one. */
@Composable
fun NewInstanceSheet(s: AppState) {
  // Worked out once, when the sheet first composes, from the instances at that time; it is not
  // redone if the list changes while the sheet is open.
  val nm = remember { mutableStateOf(Instances.freeName(s.instances, "Instance")) }
  val focus = remember { FocusRequester() }
  // LaunchedEffect(Unit) runs once after the first composition; runCatching keeps a failed focus
  // request from crashing the sheet.
  LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
  Title("New instance")
  FieldLabel("Name")
  // The change handler keeps the first 40 characters, so pasting 50 leaves 40.
  Field(
    nm.value,
    { nm.value = it.take(40) },
    Modifier.fillMaxWidth().focusRequester(focus),
    options = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
  )
  VSpace(12.dp)
  Txt(
    "It starts with every mod off, no packs and no worlds." +
      " Game settings (keys, sound, video) are copied from ${s.inst().name}.",
    Type.body,
  )
  VSpace(24.dp)
  // Off for a blank name, so "   " can't be created.
  TintButton("Create", { s.newInstance(nm.value) }, Modifier.fillMaxWidth(), BtnKind.Primary, BtnSize.Lg, enabled = nm.value.isNotBlank())
}

/** Rename, picture, save a copy, duplicate, delete. */
@Composable
fun EditInstanceSheet(s: AppState, sh: Sheet.EditInstance) {
  // If the instance is gone, for example just deleted, the sheet draws nothing.
  val inst = s.instances.find { it.id == sh.id } ?: return
  // Keyed on the id, so the typed name resets only when the sheet shows another instance.
  val nm = remember(inst.id) { mutableStateOf(inst.name) }
  // Picks the instance's own picture off the phone.
  val pick =
    rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
      if (uri != null) s.ownInstancePic(inst.id, uri)
    }
  Title("Edit instance")
  FieldLabel("Name")
  Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
    Field(nm.value, { nm.value = it.take(40) }, Modifier.weight(1f))
    TintButton(
      "Rename",
      { s.renameInstance(inst.id, nm.value) },
      Modifier.width(140.dp),
      enabled = nm.value.isNotBlank() && nm.value.trim() != inst.name,
    )
  }
  VSpace(20.dp)
  FieldLabel("Picture")
  // One scrolling row of pictures to pick from.
  Row(
    Modifier.horizontalScroll(rememberScrollState()),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    for (pid in Instances.pics) {
      // The picked tile gets a 3dp accent border and 4dp inner padding, so its picture sits inside
      // the border.
      val on = inst.pic == pid
      // Each tile asks instArt about a copy with pic set to pid, so it shows what that choice
      // would look like, not the current picture.
      Box(
        Modifier.width(112.dp).aspectRatio(16f / 9f)
          .then(if (on) Modifier.border(3.dp, T.accent, Squircle(14.dp)) else Modifier)
          .padding(if (on) 4.dp else 0.dp)
          .tap { s.setInstancePic(inst.id, pid) },
        contentAlignment = Alignment.TopStart,
      ) { Pic(Modifier.fillMaxWidth().aspectRatio(16f / 9f), 11.dp, resId = s.instArt(inst.copy(pic = pid))) }
    }
    // Its own picture off the phone. Shown once there is one, else an empty tile.
    val own = s.instPicture(inst)
    // "own" is the pic value that means the user's own picture.
    val on = inst.pic == "own"
    // A tap always opens the system picker, even when a picture exists; cancelling returns a null
    // uri and changes nothing.
    Box(
      Modifier.width(112.dp).aspectRatio(16f / 9f).then(if (on) Modifier.border(3.dp, T.accent, Squircle(14.dp)) else Modifier)
        .padding(if (on) 4.dp else 0.dp).tap { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
      contentAlignment = Alignment.Center,
    ) {
      if (own != null) Pic(Modifier.fillMaxWidth().aspectRatio(16f / 9f), 11.dp, bitmap = own)
      else Panel(Modifier.fillMaxWidth().aspectRatio(16f / 9f), 11.dp) {}
    }
  }
  VSpace(24.dp)
  SaveCopyButton(s, inst)
  VSpace(12.dp)
  Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
    // While any duplicate runs, every Duplicate button is off; only the instance being copied
    // reads "Copying…".
    TintButton(
      if (s.duplicating == inst.id) "Copying…" else "Duplicate",
      { s.duplicateInstance(inst.id) },
      Modifier.weight(1f),
      icon = Icons.copy,
      enabled = s.duplicating == null,
    )
    // This opens a confirming sheet rather than deleting, and is off when just one instance is
    // left.
    TintButton(
      "Delete",
      { s.sheet = Sheet.DeleteInstance(inst.id) },
      Modifier.weight(1f),
      BtnKind.Danger,
      icon = Icons.trash,
      enabled = s.instances.size > 1,
    )
  }
  if (s.instances.size < 2) {
    VSpace(10.dp)
    Txt("The last instance can't be deleted.", Type.body)
  }
}

/** Asks before deleting an instance, and offers to save a copy first. */
@Composable
fun DeleteInstanceSheet(s: AppState, sh: Sheet.DeleteInstance) {
  val inst = s.instances.find { it.id == sh.id } ?: return
  // The second value of instStats is the world count; missing stats count as 0.
  val worlds = s.instStats[inst.id]?.second ?: 0
  Title("Delete ${inst.name}?")
  Txt(
    "Its ${count(worlds, "world", "worlds")}, mods, packs and settings go for good.",
    Type.body,
  )
  VSpace(24.dp)
  SaveCopyButton(s, inst, "Save a copy first")
  VSpace(12.dp)
  // Deletes at once; what the sheet does next is left to deleteInstance.
  TintButton("Delete instance", { s.deleteInstance(inst.id) }, Modifier.fillMaxWidth(), BtnKind.Danger, BtnSize.Lg)
  VSpace(12.dp)
  // Goes back to the edit sheet instead of closing.
  TintButton("Keep it", { s.sheet = Sheet.EditInstance(inst.id) }, Modifier.fillMaxWidth())
}

/** Saves one instance as a .zip wherever the user picks. */
@Composable
private fun SaveCopyButton(s: AppState, inst: Inst, label: String = "Save a copy") {
  // The system save dialog makes a zip document; cancelling gives a null uri and nothing is saved.
  val put = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
    if (uri != null) s.exportInstance(inst.id, uri)
  }
  // s.exporting is one flag, so while any export runs every save button is off and reads
  // "Saving…".
  TintButton(
    if (s.exporting) "Saving…" else label,
    { put.launch("Tint ${inst.name}.zip") },
    Modifier.fillMaxWidth(),
    icon = Icons.download,
    enabled = !s.exporting,
  )
}

/** A project's page. One place to learn about it and say yes to it. */
@Composable
fun ProjectSheet(s: AppState, sh: Sheet.Project) {
  val ctx = LocalContext.current
  val p = sh.p
  val v = s.verdict(p)
  val builtin = v is Verdict.Builtin
  // mod is set only when the verdict is Builtin and carries a mod; it then overrides the
  // description, author and README.
  val mod = (v as? Verdict.Builtin)?.mod
  // Details fetched for its page, if any.
  val d = s.details[p.mr]

  // d is looked up by p.mr and is null until fetched, which is what shows "Getting its page…"
  // below.
  if (p.picture.isNotEmpty()) {
    NetPic(p.picture, Modifier.fillMaxWidth().height(180.dp), 20.dp, 720)
    VSpace(16.dp)
  }
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
    NetPic(p.icon, Modifier.size(64.dp), 16.dp, 160, R.drawable.art_3, p.src.isEmpty())
    Column(Modifier.weight(1f)) {
      // The line under the name joins kind, downloads and source name with " · ", dropping nulls:
      // 12345 downloads shows as "12,345 downloads" in an English locale, zero reads "New" except
      // for horimods, and an empty srcName is left out.
      Txt(p.name, Type.heading, maxLines = 2)
      // Kind, downloads and where it is from.
      Txt(
        listOf(
          kindName(p.kind),
          if (p.downloads > 0) "%,d downloads".format(p.downloads) else if (p.src == "horimods") null else "New",
          p.srcName.ifEmpty { null },
        ).filterNotNull().joinToString(" · "),
        Type.body,
        maxLines = 2,
      )
    }
  }
  VSpace(14.dp)
  // A built-in mod's own description wins over the project summary.
  Txt(mod?.description ?: p.summary, Type.body)
  VSpace(18.dp)

  // What you do with it. A built-in mod is just switched on or off.
  if (builtin && mod != null) {
    // The branches are checked in order: built-in with a mod gets a switch, built-in without one
    // gets a note, and an installed Install project is caught before the plain Install branch, so
    // it never shows an install button.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Txt("Built in. On", Type.row, Modifier.weight(1f))
      Switch(s.modsOn.contains(mod.id), { s.setMod(mod.id, it) })
    }
  } else if (builtin) {
    Txt("Comes with Tint: pick it in Library, Shaders.", Type.body)
  } else if (v == Verdict.Install && s.isInstalled(p)) {
    // Already here, so say so instead of offering to do it.
    val kept = s.keptPack(p)
    // kept is null when nothing is found to switch on or off; then the text alone is shown.
    if (kept != null) {
      Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Txt("Installed. On", Type.row, Modifier.weight(1f))
        Switch(kept.on, { s.setPackOn(kept, it) })
      }
    } else Txt("Installed.", Type.row)
    VSpace(14.dp)
    // The way back to it, so "here already" never reads as a dead end.
    TintButton("Show in Library", { s.showInLibrary(p) }, Modifier.fillMaxWidth())
  } else if (v == Verdict.Link) {
    Action(s, p, v, Modifier.fillMaxWidth(), BtnSize.Lg)
    VSpace(10.dp)
    Txt("Its author keeps downloads on CurseForge. Get the .zip there, then add it in Library, Resource packs, Add pack.", Type.body)
  } else if (v == Verdict.Install) {
    Action(s, p, v, Modifier.fillMaxWidth(), BtnSize.Lg)
    VSpace(10.dp)
    // Anything it needs that is not here comes with it; say so before the tap.
    val also = s.reqs[p.mr]?.also?.filter { !s.isInstalled(it) } ?: emptyList()
    if (also.isNotEmpty()) {
      // Two or more give "them", one gives "it".
      Txt("Also installs ${Requirements.names(also.map { it.name })}: ${p.name} needs ${if (also.size > 1) "them" else "it"}.", Type.bodyMedium)
      VSpace(4.dp)
    }
    Txt(if (p.kind == "mod") "On from the next Play." else "On from the next Play, over Tint's own art.", Type.body)
    // The target instance is named only when there is more than one to choose from.
    if (s.instances.size > 1) {
      VSpace(4.dp)
      Txt("Into ${s.inst().name}.", Type.body)
    }
  } else if (v is Verdict.No) {
    // Only this exact chip text is shown as a chip; any other No verdict shows only its reason.
    if (v.chip == "Doesn't work") {
      Chip("Doesn't work")
      VSpace(8.dp)
    }
    Txt(v.why, Type.body)
  }
  // What it needs that Tint already has built in.
  s.reqs[p.mr]?.takeIf { it.builtin.isNotEmpty() && it.needs.isEmpty() }?.let {
    // Shown only when every requirement left is built in: builtin is non-empty and needs is empty.
    VSpace(6.dp)
    Txt("Needs ${Requirements.names(it.builtin)}. Tint has ${if (it.builtin.size > 1) "them" else "it"} built in.", Type.body)
  }

  VSpace(16.dp)
  Hair()
  VSpace(14.dp)
  Fact("Made by", mod?.by ?: p.authors)
  // A fetched licence is used when non-empty, else the project's own.
  Fact("Licence", d?.licence?.ifEmpty { null } ?: p.licence)
  if (p.page.isNotEmpty()) LinkFact("Page", p.page.removePrefix("https://")) { openUrl(ctx, p.page) }
  (d?.source?.ifEmpty { null } ?: p.source)?.takeIf { it.startsWith("https://") }?.let { src ->
    LinkFact("Source", src.removePrefix("https://").substringBefore("/tree/")) { openUrl(ctx, src) }
  }

  // The README comes from the built-in mod if it has one, else from fetched details for modrinth
  // and curseforge, else from the project itself.
  val readme = mod?.readme?.ifEmpty { null }
    ?: if (p.src == "modrinth" || p.src == "curseforge") d?.body else p.readme
  if (!readme.isNullOrBlank()) {
    VSpace(16.dp)
    Txt("README", Type.row)
    // Scraped text, so say where it is from.
    if (p.src == "horimods" && mod == null) Txt("Text from its HoriMods page.", Type.body)
    VSpace(8.dp)
    RichText(readme)
  } else if ((p.src == "modrinth" || p.src == "curseforge") && d == null) {
    // Its page is still being fetched.
    VSpace(16.dp)
    Txt("Getting its page…", Type.body)
  }
}

@Composable
private fun Fact(label: String, value: String) {
  // A blank value hides the whole row, so an empty author or licence leaves no label behind.
  if (value.isBlank()) return
  Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
    Txt(label, Type.bodyMedium, Modifier.width(96.dp))
    Txt(value, Type.body, Modifier.weight(1f))
  }
}

/** A Fact whose value opens somewhere, and looks it. */
@Composable
private fun LinkFact(label: String, value: String, open: () -> Unit) {
  // The whole row takes the tap, and the value stops at two lines.
  Row(Modifier.fillMaxWidth().tap(open).padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
    Txt(label, Type.bodyMedium, Modifier.width(96.dp))
    Txt(value, Type.body.copy(color = T.accent), Modifier.weight(1f), maxLines = 2)
  }
}

@Composable
fun RemoveWithSheet(s: AppState, sh: Sheet.RemoveWith) {
  // Each pack is a pair whose second value is the name shown.
  val names = Requirements.names(sh.packs.map { it.second })
  // One pronoun for title and buttons: "them" for two or more packs, else "it".
  val pronoun = if (sh.packs.size > 1) "them" else "it"
  Title("Remove $names too?")
  Txt("${if (sh.packs.size > 1) "They" else "It"} came with ${sh.parent}. Nothing else needs $pronoun.", Type.body)
  VSpace(24.dp)
  TintButton("Remove $pronoun", { s.removeWith(sh) }, Modifier.fillMaxWidth(), BtnKind.Danger, BtnSize.Lg)
  VSpace(12.dp)
  // Keeping them just closes the sheet; nothing is removed.
  TintButton("Keep $pronoun", { s.sheet = null }, Modifier.fillMaxWidth())
}
