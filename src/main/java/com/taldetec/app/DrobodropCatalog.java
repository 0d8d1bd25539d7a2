/*
 * Holds a fixed, in-memory table of skins, each with an id, display name, rarity and price in
 * cents, built once when the class loads. The table is sorted by rarity and then price, and
 * indexed by id so that find can look skins up. Every other query walks that one shared list.
 * Obtainability limits which skins can be drawn at random or offered as upgrades. The upgrade
 * rules then pick targets by price gap and price cap, and successChance turns the stake-to-target
 * price ratio into a capped probability.
 */
package com.taldetec.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Client-side catalog of Drobodrop skins with their rarity and price in cents,
 * sorted by rarity and then by price.
 */
final class DrobodropCatalog {
  /**
   * Rarity order is numeric, RARE < EPIC < LEGENDARY < ARCANE, and every comparator here sorts by
   * these values. Any rarity added later must fit into this order.
   */
  static final int RARE = 0;
  static final int EPIC = 1;
  static final int LEGENDARY = 2;
  static final int ARCANE = 3;

  /** Ids of the starter skins. */
  static final String[] STARTER_IDS = {
      "rare_flashing_flame",
      "rare_p90_horizon",
      "rare_famas_protocol"
  };

  /** Highest price an arcane skin may have to count as obtainable. */
  static final int MAX_OBTAINABLE_ARCANE_PRICE_CENTS = 26_000;

  /** Skins that are never offered as upgrade targets. */
  static final Set<String> CASE_EXCLUSIVE_IDS = Collections.unmodifiableSet(
      new HashSet<>(Arrays.asList("legendary_sm1014_penguin_patrol")));

  /** Minimum price gap between the stake and an upgrade target. */
  static final int MIN_UPGRADE_PRICE_GAP_CENTS = 300;

  /** Highest price an upgrade target may have. */
  static final int MAX_UPGRADE_TARGET_PRICE_CENTS = 13_000;

  /**
   * Shared, unmodifiable list in rarity-then-price order; all() hands out this same instance.
   */
  private static final List<Skin> SKINS;
  /**
   * Index from id to skin, filled from SKINS so both always hold the same objects.
   */
  private static final Map<String, Skin> SKINS_BY_ID;

  static {
    // Stays mutable only while the table is built, sorted and checked; it is wrapped before any
    // caller can see it.
    List<Skin> skins = new ArrayList<>();
    add(skins, "rare_flashing_flame", "F/S \"Flashing Flame\"", RARE, 100);
    add(skins, "rare_p90_horizon", "P90 \"Horizon\"", RARE, 100);
    add(skins, "rare_famas_protocol", "FAMAS \"Protocol\"", RARE, 100);
    add(skins, "rare_val_joker", "VAL \"Joker\"", RARE, 100);
    add(skins, "rare_deagle_violet_flame", "Desert Eagle \"Violet Flame\"", RARE, 100);
    add(skins, "rare_spas_hammer", "SPAS \"Hammer\"", RARE, 100);
    add(skins, "rare_val_vortex", "VAL \"Vortex\"", RARE, 100);
    add(skins, "rare_m16_mayhem", "M16 \"Mayhem\"", RARE, 100);
    add(skins, "rare_fn_fal_pro", "FN FAL \"PRO\"", RARE, 100);
    add(skins, "rare_m4a1_stainless", "M4A1 \"Stainless\"", RARE, 100);
    add(skins, "rare_akimbo_uzi_skull", "Akimbo Uzi \"Skull\"", RARE, 100);
    add(skins, "rare_ump45_professional", "UMP45 \"Professional\"", RARE, 100);
    add(skins, "rare_m4_catalyst", "M4 \"Catalyst\"", RARE, 100);
    add(skins, "rare_sm1014_wasp", "SM1014 \"Wasp\"", RARE, 100);
    add(skins, "rare_mp7_magma_trail", "MP7 \"Magma Trail\"", RARE, 100);
    add(skins, "rare_fs_tactical", "F/S \"Tactical\"", RARE, 100);
    add(skins, "rare_m110_cyber", "M110 \"Cyber\"", RARE, 100);
    add(skins, "rare_deagle_ace", "Desert Eagle \"Ace\"", RARE, 100);
    add(skins, "rare_berettas_soul_devourer", "Berettas \"Soul Devourer\"", RARE, 200);
    add(skins, "rare_g22_stellar", "G22 \"Stellar\"", RARE, 200);
    add(skins, "rare_g22_flock", "G22 \"Flock\"", RARE, 200);
    add(skins, "rare_usp_ignite", "USP \"Ignite\"", RARE, 200);
    add(skins, "rare_tec9_tropic", "TEC-9 \"Tropic\"", RARE, 200);
    add(skins, "rare_mac10_noxious", "MAC10 \"Noxious\"", RARE, 200);
    add(skins, "rare_m110_z07_marksman", "M110 \"Z-07 M.A.R.K.S.M.A...\"", RARE, 500);
    add(skins, "rare_fabm_flight", "FabM \"Flight\"", RARE, 500);
    add(skins, "rare_akimbo_uzi_streak", "Akimbo Uzi \"Streak\"", RARE, 500);
    add(skins, "rare_m60_demonic_fog", "M60 \"Demonic Fog\"", RARE, 600);
    add(skins, "rare_g22_carbon", "G22 \"Carbon\"", RARE, 600);
    add(skins, "rare_val_rosa_mortal", "VAL \"Rosa Mortal\"", RARE, 600);
    add(skins, "rare_mp7_banana", "MP7 \"Banana\"", RARE, 600);
    add(skins, "rare_deagle_wildflower", "Desert Eagle \"Wildflower\"", RARE, 300);
    add(skins, "rare_m110_centipede", "M110 \"Centipede\"", RARE, 300);
    add(skins, "rare_g22_reindeer_sweater", "G22 \"Reindeer Sweater\"", RARE, 300);
    add(skins, "rare_m4a1_kitsune", "M4A1 \"Kitsune\"", RARE, 300);
    add(skins, "rare_fabm_streak", "FabM \"Streak\"", RARE, 400);
    add(skins, "rare_sm1014_wave", "SM1014 \"Wave\"", RARE, 400);
    add(skins, "rare_fn_fal_splash", "FN FAL \"Splash\"", RARE, 400);
    add(skins, "rare_fabm_death_herald", "FabM \"Death Herald\"", RARE, 400);
    add(skins, "rare_m4a1_serpent", "M4A1 \"Serpent\"", RARE, 3_000);
    add(skins, "rare_sm1014_serpent", "SM1014 \"Serpent\"", RARE, 3_000);
    add(skins, "rare_akr12_ice_storm", "AKR12 \"Ice Storm\"", RARE, 3_100);
    add(skins, "rare_fs_burning_mitts", "S2 F/S \"Burning Mitts\"", RARE, 3_200);
    add(skins, "rare_m110_flow", "M110 \"Flow\"", RARE, 3_200);
    add(skins, "rare_mp7_festal_wrap", "MP7 \"Festal Wrap\"", EPIC, 3_200);
    add(skins, "rare_berettas_arctic_camo", "Berettas \"Arctic Camo\"", RARE, 200);
    add(skins, "rare_tec9_gift_wrap", "TEC-9 \"Gift Wrap\"", RARE, 700);
    add(skins, "rare_m4a1_pixel_flakes", "M4A1 \"Pixel Flakes\"", EPIC, 1_600);
    add(skins, "rare_m4_wild_west", "M4 \"Wild West\"", EPIC, 1_800);
    add(skins, "rare_akr12_flow", "AKR12 \"Flow\"", EPIC, 2_400);
    add(skins, "rare_mp5_northern_fury", "MP5 \"Northern Fury\"", EPIC, 3_700);
    add(skins, "rare_p90_iron_will", "P90 \"Iron Will\"", EPIC, 4_000);
    add(skins, "epic_sm1014_signal_loss", "SM1014 \"Signal Loss\"", EPIC, 600);
    add(skins, "epic_tec9_tie_dye", "TEC-9 \"Tie Dye\"", EPIC, 700);
    add(skins, "epic_usp_warden", "USP \"Warden\"", EPIC, 700);
    add(skins, "epic_awm_kings", "AWM \"Kings\"", EPIC, 700);
    add(skins, "epic_akr12_steam_beast", "AKR12 \"Steam Beast\"", EPIC, 900);
    add(skins, "epic_mp7_palace", "MP7 \"Palace\"", EPIC, 1_000);
    add(skins, "epic_fs_wraith", "F/S \"Wraith\"", EPIC, 1_000);
    add(skins, "epic_m4a1_sour", "M4A1 \"Sour\"", EPIC, 1_000);
    add(skins, "epic_fabm_parrot", "FabM \"Parrot\"", EPIC, 1_000);
    add(skins, "epic_deagle_piranha", "Desert Eagle \"Piranha\"", EPIC, 1_300);
    add(skins, "epic_akr12_carbon", "AKR12 \"Carbon\"", EPIC, 1_300);
    add(skins, "epic_famas_beagle", "FAMAS \"Beagle\"", EPIC, 1_800);
    add(skins, "legendary_berettas_blazing_maw", "Berettas \"Blazing Maw\"", LEGENDARY, 4_500);
    add(skins, "legendary_usp_chameleon", "USP \"Chameleon\"", LEGENDARY, 4_700);
    add(skins, "legendary_m16_dust_devil", "M16 \"Dust Devil\"", LEGENDARY, 4_800);
    add(skins, "legendary_akr12_ashbringer", "AKR12 \"Ashbringer\"", LEGENDARY, 4_800);
    add(skins, "legendary_p90_bonin_mk9", "P90 \"B.O.N.I.N. mk9\"", LEGENDARY, 4_800);
    add(skins, "legendary_p350_festal_wrap", "P350 \"Festal Wrap\"", LEGENDARY, 4_800);
    add(skins, "legendary_p350_tag_king", "P350 \"Tag King\"", LEGENDARY, 4_900);
    add(skins, "legendary_deagle_eclipse", "Desert Eagle \"Eclipse\"", LEGENDARY, 3_500);
    add(skins, "legendary_m40_northern_lights", "M40 \"Northern Lights\"", LEGENDARY, 3_000);
    add(skins, "legendary_m4a1_overdrive", "M4A1 \"Overdrive\"", LEGENDARY, 3_000);
    add(skins, "legendary_p90_oops", "P90 \"Oops\"", LEGENDARY, 15_200);
    add(skins, "legendary_m4_ironclad", "M4 \"Ironclad\"", LEGENDARY, 3_200);
    add(skins, "legendary_p350_geisha", "P350 \"Geisha\"", LEGENDARY, 3_300);
    add(skins, "legendary_akimbo_uzi_toco", "Akimbo Uzi \"Toco\"", LEGENDARY, 3_500);
    add(skins, "legendary_fabm_gangster", "FabM \"Gangster\"", LEGENDARY, 3_500);
    add(skins, "legendary_berettas_damascus", "Berettas \"Damascus\"", LEGENDARY, 3_500);
    add(skins, "legendary_mp5_blueprint", "MP5 \"Blueprint\"", LEGENDARY, 15_700);
    add(skins, "legendary_p90_revenant", "P90 \"Revenant\"", LEGENDARY, 3_700);
    add(skins, "legendary_berettas_marco", "Berettas \"Marco\"", LEGENDARY, 16_000);
    add(skins, "legendary_p350_emberbind", "P350 \"Emberbird\"", LEGENDARY, 16_500);
    add(skins, "legendary_fs_vines", "F/S \"Vines\"", LEGENDARY, 3_800);
    add(skins, "legendary_mp5_phantom_form", "MP5 \"Phantom Form\"", LEGENDARY, 3_900);
    add(skins, "legendary_fn_fal_astral_rift", "FN FAL \"Astral Rift\"", LEGENDARY, 3_900);
    add(skins, "legendary_mac10_shogun_stripes", "MAC10 \"Shogun Stripes\"", LEGENDARY, 4_000);
    add(skins, "legendary_deagle_orochi", "Desert Eagle \"Orochi\"", LEGENDARY, 4_000);
    add(skins, "legendary_ump45_deep_cover", "UMP45 \"Deep Cover\"", LEGENDARY, 4_200);
    add(skins, "legendary_ump45_luminous", "UMP45 \"Luminous\"", LEGENDARY, 7_800);
    add(skins, "legendary_val_oil_sheen", "VAL \"Oil Sheen\"", LEGENDARY, 8_300);
    add(skins, "legendary_awm_dragon", "AWM \"Dragon\"", LEGENDARY, 8_900);
    add(skins, "legendary_m110_year_of_the_tiger", "M110 \"Year Of The Tiger\"", LEGENDARY, 9_000);
    add(skins, "legendary_m16_four_years", "M16 \"4 Years\"", LEGENDARY, 9_000);
    add(skins, "legendary_usp_rainforest", "USP \"Rainforest\"", LEGENDARY, 9_100);
    add(skins, "legendary_mac10_melt_away", "MAC10 \"Melt Away\"", LEGENDARY, 9_500);
    add(skins, "legendary_akr_sketch", "AKR \"Sketch\"", LEGENDARY, 9_800);
    add(skins, "legendary_g22_flor_de_muertos", "G22 \"Flor de Muertos\"", LEGENDARY, 9_800);
    add(skins, "legendary_m4a1_renegade", "M4A1 \"Renegade\"", LEGENDARY, 9_900);
    add(skins, "legendary_sm1014_penguin_patrol", "SM1014 \"Penguin Patrol\"", LEGENDARY, 5_400);
    add(skins, "legendary_akr12_four_years", "AKR12 \"4 Years\"", LEGENDARY, 5_500);
    add(skins, "legendary_mac10_constellations", "MAC10 \"Constellations\"", LEGENDARY, 5_500);
    add(skins, "legendary_m110_harbinger", "M110 \"Harbinger\"", LEGENDARY, 5_700);
    add(skins, "legendary_fabm_cranium", "FabM \"Cranium\"", LEGENDARY, 5_900);
    add(skins, "legendary_m16_naga", "M16 \"Naga\"", LEGENDARY, 6_200);
    add(skins, "legendary_m40_constellations", "M40 \"Constellations\"", LEGENDARY, 6_800);
    add(skins, "legendary_fs_rush", "F/S \"Rush\"", LEGENDARY, 6_900);
    add(skins, "legendary_m4_night_wolf", "M4 \"Night Wolf\"", LEGENDARY, 7_600);
    add(skins, "legendary_tec9_disguise", "TEC-9 \"Disguise\"", LEGENDARY, 1_900);
    add(skins, "legendary_akr12_mimicry", "AKR12 \"Mimicry\"", LEGENDARY, 2_000);
    add(skins, "legendary_mp7_fright", "MP7 \"Fright\"", LEGENDARY, 2_000);
    add(skins, "legendary_tec9_fable", "TEC-9 \"Fable\"", LEGENDARY, 2_200);
    add(skins, "legendary_spas_taint", "SPAS \"Taint\"", LEGENDARY, 2_400);
    add(skins, "legendary_mallard_snake_scales", "Mallard \"Snake Scales\"", LEGENDARY, 2_400);
    add(skins, "legendary_p90_noir", "P90 \"Noir\"", LEGENDARY, 2_500);
    add(skins, "legendary_m60_grunge", "M60 \"Grunge\"", LEGENDARY, 16_800);
    add(skins, "legendary_fn_fal_emperor", "FN FAL \"Emperor\"", LEGENDARY, 4_100);
    add(skins, "arcane_fs_venom", "F/S \"Venom\"", ARCANE, 6_000);
    add(skins, "arcane_akimbo_uzi_overdrive_red", "Akimbo Uzi \"Overdrive Red\"", ARCANE, 6_700);
    add(skins, "arcane_val_gilded_gale", "VAL \"Gilded Gale\"", ARCANE, 10_000);
    add(skins, "arcane_fabm_boom", "FabM \"BOOM\"", ARCANE, 9_600);
    add(skins, "arcane_awm_hohei_taisho", "AWM \"Hohei Taisho\"", ARCANE, 12_000);
    add(skins, "arcane_m4_samurai", "M4 \"Samurai\"", ARCANE, 13_000);
    add(skins, "arcane_p90_samurai", "P90 \"Samurai\"", ARCANE, 17_000);
    add(skins, "arcane_ump45_beast", "UMP45 \"Beast\"", ARCANE, 20_500);
    add(skins, "arcane_m16_shogun_stripes", "M16 \"Shogun Stripes\"", ARCANE, 10_500);
    add(skins, "arcane_g22_twilight", "G22 \"Twilight\"", ARCANE, 11_800);
    add(skins, "arcane_deagle_venator", "Desert Eagle \"Venator\"", ARCANE, 12_000);
    add(skins, "arcane_spas_octopus", "SPAS \"Octopus\"", LEGENDARY, 15_500);
    add(skins, "arcane_mp7_lich", "MP7 \"Lich\"", LEGENDARY, 15_800);
    add(skins, "arcane_awm_boom", "AWM \"BOOM\"", ARCANE, 16_300);
    add(skins, "arcane_g22_wildstyle", "G22 \"Wildstyle\"", LEGENDARY, 16_500);
    add(skins, "epic_akr12_haunt", "AKR12 \"Haunt\"", ARCANE, 17_500);
    add(skins, "arcane_akimbo_uzi_fire_horse", "Akimbo Uzi \"Fire Horse\"", ARCANE, 19_600);
    add(skins, "arcane_akimbo_uzi_ravage", "Akimbo Uzi \"Ravage\"", ARCANE, 19_800);
    add(skins, "arcane_m16_rave", "M16 \"Raiva\"", ARCANE, 21_100);
    add(skins, "arcane_spas_gilde", "SPAS \"Glide\"", ARCANE, 21_800);
    add(skins, "arcane_akr12_havana", "AKR12 \"Hanami\"", ARCANE, 22_600);
    add(skins, "arcane_berettas_contender", "Berettas \"Contender\"", ARCANE, 23_900);
    add(skins, "arcane_m4a1_bubblesnake", "M4A1 \"Bubblegum\"", ARCANE, 24_200);
    add(skins, "arcane_val_widows_weave", "VAL \"Widow's Weave\"", ARCANE, 25_200);
    // This skin's price equals the cap exactly, and isObtainable uses <=, so it stays obtainable.
    add(skins, "arcane_awm_venom", "AWM \"Venom\"", ARCANE, MAX_OBTAINABLE_ARCANE_PRICE_CENTS);

    // Collections.sort is stable, so skins with equal rarity and price keep the order they were
    // added in. Integer.compare avoids the overflow that subtracting prices could cause.
    Collections.sort(skins, new Comparator<Skin>() {
      @Override
      public int compare(Skin left, Skin right) {
        int rarityOrder = Integer.compare(left.rarity, right.rarity);
        return rarityOrder != 0 ? rarityOrder : Integer.compare(left.priceCents, right.priceCents);
      }
    });
    SKINS = Collections.unmodifiableList(skins);

    // The duplicate check runs while the class loads. If it throws, the first use of the class
    // fails with an ExceptionInInitializerError rather than the IllegalStateException itself.
    Map<String, Skin> byId = new HashMap<>();
    for (Skin skin : SKINS) {
      // Map.put returns the earlier value for the key, so a non-null result means the id was
      // already present.
      if (byId.put(skin.id, skin) != null) {
        throw new IllegalStateException("Duplicate Drobodrop skin: " + skin.id);
      }
    }
    SKINS_BY_ID = Collections.unmodifiableMap(byId);
  }

  /**
   * Only static members exist, so instances are never made.
   */
  private DrobodropCatalog() {
  }

  /**
   * Callers get the unmodifiable list itself; trying to add or remove throws
   * UnsupportedOperationException.
   */
  static List<Skin> all() {
    return SKINS;
  }

  /**
   * Returns the obtainable skins; arcane skins priced above
   * {@value #MAX_OBTAINABLE_ARCANE_PRICE_CENTS} cents are left out.
   */
  static List<Skin> obtainable() {
    // A new mutable list is built on each call, still in catalog order, so the caller may change
    // it without touching SKINS.
    List<Skin> skins = new ArrayList<>();
    for (Skin skin : SKINS) {
      if (isObtainable(skin)) {
        skins.add(skin);
      }
    }
    return skins;
  }

  /**
   * A null skin counts as not obtainable. Non-arcane skins are always obtainable, whatever their
   * price; for example, a legendary at 16_800 passes while an arcane above 26_000 would not.
   */
  static boolean isObtainable(Skin skin) {
    return skin != null
        && (skin.rarity != ARCANE || skin.priceCents <= MAX_OBTAINABLE_ARCANE_PRICE_CENTS);
  }

  /**
   * The list is sorted in place, so it must be mutable; duplicate ids are fine and simply end up
   * next to each other.
   */
  static void sortInventory(List<String> inventory) {
    Collections.sort(inventory, new Comparator<String>() {
      @Override
      public int compare(String leftId, String rightId) {
        // Each comparison looks ids up again through find; ids are not resolved once in advance.
        Skin left = find(leftId);
        Skin right = find(rightId);
        // An unknown id fails only when it is actually compared, so a list with fewer than two
        // entries is never checked.
        if (left == null || right == null) {
          throw new IllegalArgumentException(
              "Unknown Drobodrop inventory skin: " + (left == null ? leftId : rightId));
        }
        int rarityOrder = Integer.compare(left.rarity, right.rarity);
        return rarityOrder != 0 ? rarityOrder : Integer.compare(left.priceCents, right.priceCents);
      }
    });
  }

  /**
   * Returns count distinct obtainable skins of the given rarity in random order; the same seeded
   * Random gives the same pick.
   */
  static List<Skin> randomOfRarity(int rarity, int count, Random random) {
    // A count of zero is allowed and gives an empty list.
    if (count < 0 || random == null) {
      throw new IllegalArgumentException("Invalid random skin selection");
    }
    List<Skin> candidates = new ArrayList<>();
    for (Skin skin : SKINS) {
      if (skin.rarity == rarity && isObtainable(skin)) {
        candidates.add(skin);
      }
    }
    // A rarity value no skin has leaves no candidates, so any positive count fails here.
    if (candidates.size() < count) {
      throw new IllegalArgumentException("Not enough skins for requested rarity");
    }
    // The shuffle works on a private copy, so the shared catalog order is never changed.
    Collections.shuffle(candidates, random);
    // subList is only a view of the shuffled list; copying it gives the caller a list of its own.
    return new ArrayList<>(candidates.subList(0, count));
  }

  /**
   * Returns null for an unknown id, and also for a null id, because HashMap allows a null key.
   */
  static Skin find(String id) {
    return SKINS_BY_ID.get(id);
  }

  /** Eligible upgrade targets for the stake, cheapest first. */
  static List<Skin> targetsFor(Skin stake) {
    // Only skins priced at least MIN_UPGRADE_PRICE_GAP_CENTS above the stake and at most
    // MAX_UPGRADE_TARGET_PRICE_CENTS get through. For example, a stake of 100 allows targets from
    // 400 up to 13_000. A null stake gives an empty list.
    List<Skin> targets = new ArrayList<>();
    for (Skin skin : SKINS) {
      if (isEligibleTarget(stake, skin)) {
        targets.add(skin);
      }
    }
    // Catalog order is by rarity first, so this re-sort by price alone is needed for the
    // cheapest-first result. The stable sort keeps lower rarity first when prices are equal.
    Collections.sort(targets, new Comparator<Skin>() {
      @Override
      public int compare(Skin left, Skin right) {
        return Integer.compare(left.priceCents, right.priceCents);
      }
    });
    return targets;
  }

  /**
   * The order of checks matters: isObtainable rejects a null target before target.priceCents is
   * read. The long subtraction cannot overflow, even with extreme prices. The stake itself need
   * not be obtainable or in the catalog.
   */
  static boolean isEligibleTarget(Skin stake, Skin target) {
    return stake != null
        && isObtainable(target)
        && target.priceCents <= MAX_UPGRADE_TARGET_PRICE_CENTS
        && !CASE_EXCLUSIVE_IDS.contains(target.id)
        && (long) target.priceCents - stake.priceCents >= MIN_UPGRADE_PRICE_GAP_CENTS;
  }

  /** Chance falls with the price ratio raised to 1.35 and is capped at 32%. */
  static double successChance(Skin stake, Skin target) {
    // This check runs first, so the ratio below always has a positive denominator. A valid target
    // costs at least 300 cents more than the stake, which keeps the ratio below 1.
    if (!isEligibleTarget(stake, target)) {
      throw new IllegalArgumentException("Target must be at least three gold more expensive than the stake");
    }
    // Example: a stake of 1_000 against a target of 4_000 gives a ratio of 0.25. Raised to 1.35
    // that is about 0.154, times 0.52 about 0.080, so roughly 8%. The 0.32 cap takes over once the
    // ratio reaches about 0.70. For example, 3_000 against 3_300 works out to about 0.457, which
    // is cut to 0.32.
    return Math.min(
        Math.pow((double) stake.priceCents / target.priceCents, 1.35) * 0.52,
        0.32);
  }

  /**
   * RARE skins, null, and any rarity value outside the four constants are not sellable.
   */
  static boolean isSellable(Skin skin) {
    return skin != null
        && (skin.rarity == EPIC || skin.rarity == LEGENDARY || skin.rarity == ARCANE);
  }

  /**
   * Only used while the table is built in the static block; duplicate ids are caught there later,
   * not here.
   */
  private static void add(List<Skin> skins, String id, String name, int rarity, int priceCents) {
    skins.add(new Skin(id, name, rarity, priceCents));
  }

  /**
   * Plain immutable record of one catalog entry; identity comes from the instance held in SKINS,
   * and no equals or hashCode is defined.
   */
  static final class Skin {
    final String id;
    final String name;
    final int rarity;
    final int priceCents;

    /**
     * No validation: the fields are stored as given, and all checks are done by the catalog
     * methods that use them.
     */
    Skin(String id, String name, int rarity, int priceCents) {
      this.id = id;
      this.name = name;
      this.rarity = rarity;
      this.priceCents = priceCents;
    }
  }
}
