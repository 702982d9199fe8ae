/*
 * Renders one row of a lazy moments list: it reads the item at the given index and picks a layout
 * from the selected-id state. With no selection the row shows MomentSummary, otherwise MomentCard.
 * Each callback for the row is built once and kept in the composer's remembered slots, and is
 * rebuilt only when its keyed inputs change. The maps, scope, strings and state references come in
 * through the constructor and are forwarded into those callbacks. Apart from the selected id, none
 * of the MutableState values is read here. Change bits from the caller decide whether the row body
 * runs or is skipped.
 */
package com.synonix.app.moments;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.snapshots.SnapshotStateMap;
import androidx.compose.ui.graphics.ImageBitmap;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;

import kotlinx.coroutines.CoroutineScope;

/**
 * Implements the four-argument lazy item lambda, which takes the item scope, index, composer and
 * changed bits. One instance serves every index, so per-item data is looked up in items at call
 * time rather than held in fields.
 */
public final class MomentItemContent implements Function4 {
    /**
     * Indexed directly in invoke, so it must hold an entry for every index the lazy list requests;
     * an out-of-range index throws.
     */
    final List items;
    /**
     * Bitmaps keyed by item id. A missing id yields null, which is passed on as the image. The
     * same map reference is handed to the image loader and image viewer callbacks.
     */
    final SnapshotStateMap images;
    /**
     * Passed to most callbacks but not to the select, report, comment or two viewer callbacks;
     * wherever it is passed it is also a remember key.
     */
    final CoroutineScope coroutineScope;
    /**
     * author and initialMoment are compared with composer.changed in 8 of the 15 callback keys, so
     * a different value rebuilds those callbacks on the next composition.
     */
    final String author;
    final String initialMoment;
    /**
     * Bitmaps keyed by account rather than item id; read only in the card branch and shared with
     * the avatar loader and avatar viewer callbacks.
     */
    final SnapshotStateMap avatars;
    /**
     * The only delegate read here, through MomentsScreenPartsKt.readId; a null id selects the
     * summary layout.
     */
    final MutableState selectedIdDelegate;
    /**
     * This and the remaining delegates are only forwarded into callbacks and are never remember
     * keys, so a callback keeps the state objects it was built with for as long as its keys stay
     * equal.
     */
    final MutableState tokenDelegate;
    final MutableState scopeFilterDelegate;
    final MutableState itemsDelegate;
    final MutableState loadingDelegate;
    final MutableState errorDelegate;
    /**
     * reportTargetDelegate and reportReasonDelegate go only to the report callback, together with
     * errorDelegate.
     */
    final MutableState reportTargetDelegate;
    final MutableState reportReasonDelegate;
    /**
     * downloadMomentDelegate and viewerImageDelegate go only to the image viewer and avatar viewer
     * callbacks.
     */
    final MutableState downloadMomentDelegate;
    final MutableState viewerImageDelegate;

    /**
     * Stores each reference as given; nothing is read until invoke runs.
     */
    public MomentItemContent(List items, SnapshotStateMap images, CoroutineScope coroutineScope, String author,
            String initialMoment, SnapshotStateMap avatars, MutableState selectedIdDelegate,
            MutableState tokenDelegate, MutableState scopeFilterDelegate, MutableState itemsDelegate,
            MutableState loadingDelegate, MutableState errorDelegate, MutableState reportTargetDelegate,
            MutableState reportReasonDelegate, MutableState downloadMomentDelegate,
            MutableState viewerImageDelegate) {
        this.items = items;
        this.images = images;
        this.coroutineScope = coroutineScope;
        this.author = author;
        this.initialMoment = initialMoment;
        this.avatars = avatars;
        this.selectedIdDelegate = selectedIdDelegate;
        this.tokenDelegate = tokenDelegate;
        this.scopeFilterDelegate = scopeFilterDelegate;
        this.itemsDelegate = itemsDelegate;
        this.loadingDelegate = loadingDelegate;
        this.errorDelegate = errorDelegate;
        this.reportTargetDelegate = reportTargetDelegate;
        this.reportReasonDelegate = reportReasonDelegate;
        this.downloadMomentDelegate = downloadMomentDelegate;
        this.viewerImageDelegate = viewerImageDelegate;
    }

    /**
     * Generic entry reached through the Function4 interface. It casts the scope and composer,
     * unboxes index and changed from Number, and returns Unit. A wrong argument type fails here
     * with ClassCastException.
     */
    @Override
    public Object invoke(Object itemScope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) itemScope, ((Number) index).intValue(), (Composer) composer,
                ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    /**
     * Every startReplaceGroup below is paired with an endReplaceGroup on each path, so the group
     * structure stays balanced whichever branch runs.
     */
    public final void invoke(LazyItemScope itemScope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty;
        // When the caller leaves the scope bits at zero, the composer is asked: 4 marks the scope
        // changed and 2 marks it unchanged. Nonzero caller bits are kept as they are.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(itemScope) ? 4 : 2);
        } else {
            dirty = changed;
        }
        // The index follows the same rule: 32 when it differs from the last composition, 16 when
        // it is equal. For example, changed 0 with both inputs unchanged gives dirty 2 | 16 = 18.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // The body runs unless dirty masked with 0x93 equals 146, which needs bits 2, 16 and 128
        // set and bit 1 clear. With dirty 18 the masked value is 18, so the body runs; bit 128 can
        // only come from the caller's changed argument.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // The cast assumes every entry in items is a MomentItem.
            MomentItem item = (MomentItem) items.get(index);
            // Outer group for the row; it is closed after either branch and before the trace ends.
            composer.startReplaceGroup(-666317334);
            ComposerKt.sourceInformation(composer, "CN(moment):MomentsActivity.kt#28zqvh");
            // Without a selected moment the list shows compact summaries, otherwise full cards
            if (MomentsScreenPartsKt.readId(selectedIdDelegate) == null) {
                composer.startReplaceGroup(671240841);
                ComposerKt.sourceInformation(composer, "209@12627L22,209@12650L71,209@12723L123,209@12588L258");
                // Null when no bitmap is stored for this id yet; MomentSummary receives it as is.
                ImageBitmap summaryImage = (ImageBitmap) images.get(item.getId());
                ComposerKt.sourceInformationMarkerStart(composer, 671241853, "CC(remember):MomentsActivity.kt#9igjgp");
                // Remember pattern used for every callback: the stored value is rebuilt only when
                // a key reports a change or the slot is still empty, and is then written back.
                // This one is keyed on the item instance alone.
                boolean selectChanged = composer.changedInstance(item);
                Object selectValue = composer.rememberedValue();
                if (selectChanged || selectValue == Composer.Companion.getEmpty()) {
                    selectValue = new SelectMomentAction(item, selectedIdDelegate);
                    composer.updateRememberedValue(selectValue);
                }
                Function0 onSelect = (Function0) selectValue;
                ComposerKt.sourceInformationMarkerEnd(composer);
                ComposerKt.sourceInformationMarkerStart(composer, 671242638, "CC(remember):MomentsActivity.kt#9igjgp");
                // Non-short-circuit | makes every changed call run each time, which keeps the
                // composer's recorded key slots in step across compositions.
                boolean actionChanged = composer.changedInstance(coroutineScope) | composer.changed(author)
                        | composer.changed(initialMoment) | composer.changedInstance(item);
                Object actionValue = composer.rememberedValue();
                if (actionChanged || actionValue == Composer.Companion.getEmpty()) {
                    actionValue = new LikeMomentClick(coroutineScope, item,
                            tokenDelegate, author, initialMoment,
                            scopeFilterDelegate, selectedIdDelegate, itemsDelegate,
                            loadingDelegate, errorDelegate);
                    composer.updateRememberedValue(actionValue);
                }
                Function0 onLike = (Function0) actionValue;
                ComposerKt.sourceInformationMarkerEnd(composer);
                ComposerKt.sourceInformationMarkerStart(composer, 671245026, "CC(remember):MomentsActivity.kt#9igjgp");
                // Keyed on item and scope only, so a new token state does not rebuild the loader.
                boolean imageChanged = composer.changedInstance(item) | composer.changedInstance(coroutineScope);
                Object imageValue = composer.rememberedValue();
                if (imageChanged || imageValue == Composer.Companion.getEmpty()) {
                    imageValue = new MomentImageLoader(item, images,
                            coroutineScope, tokenDelegate);
                    composer.updateRememberedValue(imageValue);
                }
                Function0 loadImage = (Function0) imageValue;
                ComposerKt.sourceInformationMarkerEnd(composer);
                // Passing 0 as the changed bits leaves MomentSummary to work out for itself which
                // inputs changed.
                MomentsScreenPartsKt.MomentSummary(item, summaryImage, onSelect, onLike, loadImage, composer, 0);
                composer.endReplaceGroup();
            } else {
                // Card branch: each callback below gets its own remember slot, even where the same
                // class is also built in the summary branch.
                composer.startReplaceGroup(-666043450);
                ComposerKt.sourceInformation(composer,
                        "213@13052L248,218@13341L284,223@13665L69,224@13769L76,225@13883L218,232@15121L66,209@12852L2357");
                // Both lookups may be null before loading, and the card receives the raw values.
                ImageBitmap cardImage = (ImageBitmap) images.get(item.getId());
                ImageBitmap cardAvatar = (ImageBitmap) avatars.get(item.getAccount());
                Function0 onDelete;
                // Owner callbacks (onDelete, onAudience, onPermission) are non-null only
                // when getMine() is true. Viewer callbacks (onHide, onReport,
                // onSubscribe) are non-null only when it is false. MomentCard must accept
                // null for whichever set is absent.
                if (item.getMine()) {
                    // Each side of a getMine test opens its own keyed group, with an empty group
                    // on the null side. Flipping getMine therefore switches groups, so a callback
                    // remembered on one side is never handed to the other.
                    composer.startReplaceGroup(-664820531);
                    ComposerKt.sourceInformation(composer, "226@14156L78");
                    ComposerKt.sourceInformationMarkerStart(composer, 671290837,
                            "CC(remember):MomentsActivity.kt#9igjgp");
                    boolean ownerChanged = composer.changedInstance(coroutineScope) | composer.changed(author)
                            | composer.changed(initialMoment) | composer.changedInstance(item);
                    Object ownerValue = composer.rememberedValue();
                    if (ownerChanged || ownerValue == Composer.Companion.getEmpty()) {
                        // Built by calling a factory function rather than a constructor, and its
                        // return value is stored as the remembered callback.
                        ownerValue = MomentDeleterKt.MomentDeleteLauncher(coroutineScope, item,
                                tokenDelegate, author, initialMoment,
                                scopeFilterDelegate, selectedIdDelegate, itemsDelegate,
                                loadingDelegate, errorDelegate);
                        composer.updateRememberedValue(ownerValue);
                    }
                    onDelete = (Function0) ownerValue;
                    ComposerKt.sourceInformationMarkerEnd(composer);
                    composer.endReplaceGroup();
                } else {
                    composer.startReplaceGroup(-664738506);
                    composer.endReplaceGroup();
                    onDelete = null;
                }
                Function0 onHide;
                // Each of the three viewer callbacks repeats the getMine test in a separate group,
                // so each keeps its own slot.
                if (!item.getMine()) {
                    composer.startReplaceGroup(-664677652);
                    ComposerKt.sourceInformation(composer, "227@14299L111");
                    ComposerKt.sourceInformationMarkerStart(composer, 671295446,
                            "CC(remember):MomentsActivity.kt#9igjgp");
                    boolean viewerChanged = composer.changedInstance(coroutineScope) | composer.changed(author)
                            | composer.changed(initialMoment) | composer.changedInstance(item);
                    Object viewerValue = composer.rememberedValue();
                    if (viewerChanged || viewerValue == Composer.Companion.getEmpty()) {
                        viewerValue = MuteAuthorLauncherKt.MuteAuthorLauncher(coroutineScope, item,
                                tokenDelegate, author, initialMoment,
                                scopeFilterDelegate, selectedIdDelegate, itemsDelegate,
                                loadingDelegate, errorDelegate);
                        composer.updateRememberedValue(viewerValue);
                    }
                    onHide = (Function0) viewerValue;
                    ComposerKt.sourceInformationMarkerEnd(composer);
                    composer.endReplaceGroup();
                } else {
                    composer.startReplaceGroup(-664563914);
                    composer.endReplaceGroup();
                    onHide = null;
                }
                Function0 onReport;
                if (!item.getMine()) {
                    composer.startReplaceGroup(-664502781);
                    ComposerKt.sourceInformation(composer, "228@14477L56");
                    ComposerKt.sourceInformationMarkerStart(composer, 671301087,
                            "CC(remember):MomentsActivity.kt#9igjgp");
                    // Keyed on item alone; the report delegates are forwarded but are never part
                    // of the key.
                    boolean reportChanged = composer.changedInstance(item);
                    Object reportValue = composer.rememberedValue();
                    if (reportChanged || reportValue == Composer.Companion.getEmpty()) {
                        reportValue = ResetReportStateKt.ResetReportState(item,
                                reportTargetDelegate, reportReasonDelegate, errorDelegate);
                        composer.updateRememberedValue(reportValue);
                    }
                    onReport = (Function0) reportValue;
                    ComposerKt.sourceInformationMarkerEnd(composer);
                    composer.endReplaceGroup();
                } else {
                    composer.startReplaceGroup(-664441898);
                    composer.endReplaceGroup();
                    onReport = null;
                }
                Function0 onSubscribe;
                if (!item.getMine()) {
                    composer.startReplaceGroup(-664379680);
                    ComposerKt.sourceInformation(composer, "229@14599L123");
                    ComposerKt.sourceInformationMarkerStart(composer, 671305058,
                            "CC(remember):MomentsActivity.kt#9igjgp");
                    boolean subscribeChanged = composer.changedInstance(coroutineScope) | composer.changed(author)
                            | composer.changed(initialMoment) | composer.changedInstance(item);
                    Object subscribeValue = composer.rememberedValue();
                    if (subscribeChanged || subscribeValue == Composer.Companion.getEmpty()) {
                        subscribeValue = SubscribeLauncherKt.SubscribeLauncher(coroutineScope, item,
                                tokenDelegate, author, initialMoment,
                                scopeFilterDelegate, selectedIdDelegate, itemsDelegate,
                                loadingDelegate, errorDelegate);
                        composer.updateRememberedValue(subscribeValue);
                    }
                    onSubscribe = (Function0) subscribeValue;
                    ComposerKt.sourceInformationMarkerEnd(composer);
                    composer.endReplaceGroup();
                } else {
                    composer.startReplaceGroup(-664255402);
                    composer.endReplaceGroup();
                    onSubscribe = null;
                }
                Function1 onAudience;
                // Stored as Function1, so the card calls it with one argument; the same holds for
                // onPermission.
                if (item.getMine()) {
                    composer.startReplaceGroup(-664195571);
                    ComposerKt.sourceInformation(composer, "230@14785L110");
                    ComposerKt.sourceInformationMarkerStart(composer, 671310997,
                            "CC(remember):MomentsActivity.kt#9igjgp");
                    boolean audienceChanged = composer.changedInstance(coroutineScope) | composer.changed(author)
                            | composer.changed(initialMoment) | composer.changedInstance(item);
                    Object audienceValue = composer.rememberedValue();
                    if (audienceChanged || audienceValue == Composer.Companion.getEmpty()) {
                        audienceValue = AudienceLauncherKt.AudienceLauncher(coroutineScope, item,
                                tokenDelegate, author, initialMoment,
                                scopeFilterDelegate, selectedIdDelegate, itemsDelegate,
                                loadingDelegate, errorDelegate);
                        composer.updateRememberedValue(audienceValue);
                    }
                    onAudience = (Function1) audienceValue;
                    ComposerKt.sourceInformationMarkerEnd(composer);
                    composer.endReplaceGroup();
                } else {
                    composer.startReplaceGroup(-664083786);
                    composer.endReplaceGroup();
                    onAudience = null;
                }
                Function1 onPermission;
                if (item.getMine()) {
                    composer.startReplaceGroup(-664021909);
                    ComposerKt.sourceInformation(composer, "231@14960L112");
                    ComposerKt.sourceInformationMarkerStart(composer, 671316599,
                            "CC(remember):MomentsActivity.kt#9igjgp");
                    boolean permissionChanged = composer.changedInstance(coroutineScope) | composer.changed(author)
                            | composer.changed(initialMoment) | composer.changedInstance(item);
                    Object permissionValue = composer.rememberedValue();
                    if (permissionChanged || permissionValue == Composer.Companion.getEmpty()) {
                        permissionValue = new PermissionToggleHandler(coroutineScope, item,
                                tokenDelegate, author, initialMoment,
                                scopeFilterDelegate, selectedIdDelegate, itemsDelegate,
                                loadingDelegate, errorDelegate);
                        composer.updateRememberedValue(permissionValue);
                    }
                    onPermission = (Function1) permissionValue;
                    ComposerKt.sourceInformationMarkerEnd(composer);
                    composer.endReplaceGroup();
                } else {
                    composer.startReplaceGroup(-663908202);
                    composer.endReplaceGroup();
                    onPermission = null;
                }
                ComposerKt.sourceInformationMarkerStart(composer, 671255679, "CC(remember):MomentsActivity.kt#9igjgp");
                // This is a separate slot from the summary branch's loader, so switching layouts
                // builds a new loader instance.
                boolean imageChanged = composer.changedInstance(item) | composer.changedInstance(coroutineScope);
                Object imageValue = composer.rememberedValue();
                if (imageChanged || imageValue == Composer.Companion.getEmpty()) {
                    imageValue = new MomentImageLoader(item, images,
                            coroutineScope, tokenDelegate);
                    composer.updateRememberedValue(imageValue);
                }
                Function0 loadImage = (Function0) imageValue;
                ComposerKt.sourceInformationMarkerEnd(composer);
                ComposerKt.sourceInformationMarkerStart(composer, 671264963, "CC(remember):MomentsActivity.kt#9igjgp");
                // Keyed on item and scope only, like the image loader.
                boolean avatarChanged = composer.changedInstance(item) | composer.changedInstance(coroutineScope);
                Object avatarValue = composer.rememberedValue();
                if (avatarChanged || avatarValue == Composer.Companion.getEmpty()) {
                    avatarValue = new LoadMomentAvatarAction(item, tokenDelegate,
                            avatars, coroutineScope);
                    composer.updateRememberedValue(avatarValue);
                }
                Function0 loadAvatar = (Function0) avatarValue;
                ComposerKt.sourceInformationMarkerEnd(composer);
                ComposerKt.sourceInformationMarkerStart(composer, 671275116, "CC(remember):MomentsActivity.kt#9igjgp");
                // Keyed on item only; it receives the images map reference and the viewer
                // delegates, none of which are keys.
                boolean openImageChanged = composer.changedInstance(item);
                Object openImageValue = composer.rememberedValue();
                if (openImageChanged || openImageValue == Composer.Companion.getEmpty()) {
                    openImageValue = new OpenMomentViewerAction(item, images,
                            downloadMomentDelegate, viewerImageDelegate);
                    composer.updateRememberedValue(openImageValue);
                }
                Function0 openImage = (Function0) openImageValue;
                ComposerKt.sourceInformationMarkerEnd(composer);
                ComposerKt.sourceInformationMarkerStart(composer, 671278451, "CC(remember):MomentsActivity.kt#9igjgp");
                // Same arguments and keys as the summary branch's like callback, but a distinct
                // class with its own slot.
                boolean momentChanged = composer.changedInstance(coroutineScope) | composer.changed(author)
                        | composer.changed(initialMoment) | composer.changedInstance(item);
                Object momentValue = composer.rememberedValue();
                if (momentChanged || momentValue == Composer.Companion.getEmpty()) {
                    momentValue = new LikeMomentAction(coroutineScope, item,
                            tokenDelegate, author, initialMoment,
                            scopeFilterDelegate, selectedIdDelegate, itemsDelegate,
                            loadingDelegate, errorDelegate);
                    composer.updateRememberedValue(momentValue);
                }
                Function0 onLike = (Function0) momentValue;
                ComposerKt.sourceInformationMarkerEnd(composer);
                ComposerKt.sourceInformationMarkerStart(composer, 671282241, "CC(remember):MomentsActivity.kt#9igjgp");
                // The item scope counts as changed unless its bits mark it as known unchanged
                boolean scopeChanged = (dirty & 0xe ^ 6) > 4 && composer.changed(itemScope) || (dirty & 6) == 4;
                // This callback is the only one keyed on itemScope, so scope changes rebuild it.
                // It is not given coroutineScope.
                boolean suspendChanged = composer.changedInstance(item) | scopeChanged | composer.changed(author)
                        | composer.changed(initialMoment);
                Object suspendValue = composer.rememberedValue();
                if (suspendChanged || suspendValue == Composer.Companion.getEmpty()) {
                    suspendValue = new MomentsCommentSender(item,
                            author, initialMoment, tokenDelegate,
                            scopeFilterDelegate, selectedIdDelegate, itemsDelegate,
                            loadingDelegate, errorDelegate);
                    composer.updateRememberedValue(suspendValue);
                }
                Function2 onComment = (Function2) suspendValue;
                ComposerKt.sourceInformationMarkerEnd(composer);
                ComposerKt.sourceInformationMarkerStart(composer, 671321705, "CC(remember):MomentsActivity.kt#9igjgp");
                // Keyed on item only; it reads from avatars rather than images.
                boolean openAvatarChanged = composer.changedInstance(item);
                Object openAvatarValue = composer.rememberedValue();
                if (openAvatarChanged || openAvatarValue == Composer.Companion.getEmpty()) {
                    openAvatarValue = new OpenAvatarViewer(avatars, item,
                            downloadMomentDelegate, viewerImageDelegate);
                    composer.updateRememberedValue(openAvatarValue);
                }
                Function0 openAvatar = (Function0) openAvatarValue;
                ComposerKt.sourceInformationMarkerEnd(composer);
                // Argument order differs from construction order: onPermission comes before
                // onSubscribe and onAudience after it. Reordering either side must keep
                // these positions aligned with MomentCard's parameters. The three zeros pass no
                // changed bits.
                MomentsActivityKt.MomentCard(item, cardImage, cardAvatar, loadImage, loadAvatar, openImage,
                        onLike, onComment, onDelete, onHide, onReport, onPermission,
                        onSubscribe, onAudience, openAvatar, composer, 0, 0, 0);
                // Closes the card branch group before the outer row group is closed.
                composer.endReplaceGroup();
            }
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        // A skipped row keeps its previous output and remembered callbacks unchanged.
        composer.skipToGroupEnd();
    }
}
