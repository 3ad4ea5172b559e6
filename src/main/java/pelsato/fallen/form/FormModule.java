package pelsato.fallen.form;

import java.util.Map;

import pelsato.fallen.core.Session;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.Skill;
import pelsato.fallen.skill.ActiveSkill;
import pelsato.fallen.skill.SkillManager;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/** Контракт формы. Колбэки — узкие точки, где форма влияет на движок.
 *  Дефолты — «ничего не меняет». */
public interface FormModule {

    /**
     * Every default is neutral: multipliers return 1.0, frenzyGain returns n unchanged, hudLine
     * and slotStatus return null, and onKillPost and preCast return false. A form overrides only
     * the hooks it changes.
     */
    Form form();

    /** Заполняет карту активных скиллов формы. */
    void start(Map<Skill, ActiveSkill> skills);

    /** Принудительное прерывание формы. */
    default void abort(Player p, Session s) {}

    /** Вызывается до обработки убийства. */
    default void onKillPre(Player killer, Session s, long now) {}

    /** Вызывается после убийства. true = форма обработала его сама. */
    default boolean onKillPost(Player killer, Session s, long now, boolean wasMarked) { return false; }

    // ---- точки влияния, дефолт = «не трогать» ----

    /** Строка HUD формы или null. */
    default Component hudLine(Player p, Session s, long now) { return null; }

    /** Подавлен ли персональный свет этой формы. */
    default boolean auraSuppressed(Session s, long now) { return false; }

    /** Множитель на кулдаун слота. */
    default double cooldownMultiplier(Session s, Skill sk, long now) { return 1.0; }

    /** Множитель цепи ударов. */
    default double hitChainMultiplier(Session s, long now) { return 1.0; }

    /** Сколько реально зачесть frenzy. */
    default int frenzyGain(Session s, int n, long now) { return n; }

    /**
     * Принудительное состояние слота для отрисовки ({@link SkillManager.SlotStatus}):
     * не null — рисуется строго оно; null — обычная отрисовка.
     */
    default SkillManager.SlotStatus slotStatus(Skill sk, Session s, Session.Cd cd, long now, boolean ultimate) { return null; }

    /** Перехват каста слота. true = форма обработала сама,
     *  обычная каст-логика не запускается. */
    default boolean preCast(Player p, Session s, Skill sk, long now) { return false; }

    /**
     * Удар в ближнем бою по цели; форма может изменить или отменить урон.
     * Дефолт — ничего.
     */
    default void onMeleeHit(Player p, Session s, LivingEntity target, EntityDamageByEntityEvent e,
            double charge, double fullCharge) {}
}
