/*
 * Chooses a port candidate for one end of an edge and turns it into side flags plus an optional
 * fixed point. Candidates come from the edge's own per-side list or, failing that, from a per-node
 * CandidateSource held in the cache predicate. The cached source also seeds a CandidateSelection,
 * whose weighted entries are sorted by CandidateComparator and used up as they are picked. A
 * selection first checks candidates against the flags already stored for that edge end. It then
 * takes the one with the smallest distance, writes its position into the DecodeContext and maps
 * its side bits to a FrameFlags value, which applyCandidates can pass to an EdgeAdjuster.
 */
package layout.hierarchic.constraints;

import app.graph.Chain;
import app.graph.Edge;
import app.graph.Node2;
import app.graph.NodePredicate;
import app.geom.Point2;
import app.layout.CandidateSource;
import app.layout.DecodeContext;
import app.layout.FrameFlags;
import app.layout.Measure;
import app.util.ListSorter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Ranks the candidates for one end of an edge and applies the best one, optionally
 * reporting the result to an {@link EdgeAdjuster}.
 */
class CandidateRanker {
   /**
    * Selector passed to bitsFor, xAt and yAt, so every candidate is read for the same kind.
    */
   private final byte kind;
   /**
    * Index passed together with kind to xAt and yAt when reading a candidate's coordinates.
    */
   private final int position;
   /**
    * Supplies the per-node and per-edge data that hold stored flags, candidate lists, sides and
    * partners.
    */
   private final ElementLookup lookup;
   /**
    * Maps a node to its CandidateSource; when null, only the edge's own candidate lists are used.
    */
   private final NodePredicate cache;

   public CandidateRanker(byte kind, int position, ElementLookup lookup, NodePredicate cache) {
      this.kind = kind;
      this.position = position;
      this.lookup = lookup;
      this.cache = cache;
   }

   /**
    * Builds a fresh selection from the cache for the end node, so entry weights are used up only
    * within this call; the adjuster is told only when a result exists and an adjuster was given.
    */
   public FrameFlags applyCandidates(Edge edge, DecodeContext direction, EdgeAdjuster decoder, boolean sourceSide) {
      CandidateSelection selection = lookupCandidates(sourceSide ? edge.source() : edge.target());
      FrameFlags result = selectFrom(edge, direction, selection, sourceSide);
      if (result != null && decoder != null) {
         decoder.apply(edge, sourceSide, result);
      }

      return result;
   }

   public FrameFlags selectDefault(Edge edge, DecodeContext direction, boolean sourceSide) {
      return this.applyCandidates(edge, direction, null, sourceSide);
   }

   /**
    * True only when the edge data lists at least one candidate for the requested end; cached
    * sources are not counted here.
    */
   private boolean hasCandidates(Edge edge, boolean sourceSide) {
      NodeLayout pair = this.lookup.lookupEdgeData(edge);
      Collection col = sourceSide ? pair.sourceCandidates() : pair.targetCandidates();
      return col != null && !col.isEmpty();
   }

   private boolean isCached(Node2 node) {
      return this.cache != null && this.cache.get(node) != null;
   }

   public boolean hasAny(Edge edge, boolean sourceSide) {
      return this.hasCandidates(edge, sourceSide) || this.isCached(sourceSide ? edge.source() : edge.target());
   }

   /**
    * An end is skipped when its node reports sides 15, which is all of bits 1, 2, 4 and 8 set, or
    * when it has nothing to rank.
    */
   public void applyBothSides(Edge edge, DecodeContext direction, EdgeAdjuster decoder) {
      if (this.lookup.lookupNodeData(edge.source()).sides() != 15 && this.hasAny(edge, true)) {
         this.applyCandidates(edge, direction, decoder, true);
      }

      if (this.lookup.lookupNodeData(edge.target()).sides() != 15 && this.hasAny(edge, false)) {
         this.applyCandidates(edge, direction, decoder, false);
      }
   }

   private CandidateSelection lookupCandidates(Node2 node) {
      NodeData lv = this.lookup.lookupNodeData(node);
      // For a node with all four side bits set, the cache is keyed by its partner instead of the
      // node itself.
      Node2 target = lv.sides() == 15 ? lv.partner() : node;
      if (this.cache != null) {
         CandidateSource info = (CandidateSource)this.cache.get(target);
         if (info != null) {
            return new CandidateRanker.CandidateSelection(info.iterator());
         }
      }

      // With no cache or no cached source the selection is empty, and retainKnown then passes
      // candidates through unfiltered.
      return new CandidateRanker.CandidateSelection();
   }

   /**
    * Returns how many steps, 0 to 3, the candidate's side priority lies after that of aMask,
    * wrapping by adding 4 when it lies before. buildResult always passes aMask 1, whose priority
    * is 0, so the result is just the candidate's priority; for example, bits 8 give priority 3 and
    * distance 3.
    */
   final int computeDistance(
      int aMask,
      int a45,
      int a90,
      int a180,
      int a270,
      int aAny,
      Measure candidate
   ) {
      int aScore = this.assignPriority(candidate.bitsFor(this.kind), a45, a90, a180, a270, aAny);
      int bScore = this.assignPriority(aMask, a45, a90, a180, a270, aAny);
      if (aScore < bScore) {
         aScore += 4;
      }

      return aScore - bScore;
   }

   // Maps a combined mask to a single side first, then the side to its index.
   private int assignPriority(int mask, int a45, int a90, int a180, int a270, int aAny) {
      int side;
      // Mask 64 takes the a270 argument, mask 128 takes a180 and mask 255 takes aAny; any other
      // mask is used as the side directly.
      switch (mask) {
         case 16:
            side = a45;
            break;
         case 32:
            side = a90;
            break;
         case 64:
            side = a270;
            break;
         case 128:
            side = a180;
            break;
         case 255:
            side = aAny;
            break;
         default:
            side = mask;
      }

      // Priorities are 0 for side 1, 1 for side 4, 2 for side 2 and 3 for side 8; any other value,
      // including an unresolved mask, gets 0.
      switch (side) {
         case 1:
            return 0;
         case 2:
            return 2;
         case 4:
            return 1;
         case 8:
            return 3;
         default:
            return 0;
      }
   }

   private FrameFlags selectFrom(Edge edge, DecodeContext direction, CandidateRanker.CandidateSelection selection, boolean sourceSide) {
      return selection.computeResult(edge, sourceSide, direction);
   }

   /**
    * Together with assignPriority, the switch below returns the resolved side unchanged: side 1
    * gives distance 0 and flag 1, side 4 gives 1 and flag 4, side 2 gives 2 and flag 2, and side 8
    * gives 3 and flag 8. The two argument sets differ only for masks 16, 32 and 255. For example,
    * bits 16 resolve to side 2 and flag 2 at the source end, but to side 1 and flag 1 at the
    * target end.
    */
   private FrameFlags buildResult(DecodeContext direction, Edge edge, Measure candidate, boolean sourceSide) {
      int distance = sourceSide
         ? this.computeDistance(1, 2, 1, 8, 4, 2, candidate)
         : this.computeDistance(1, 1, 2, 8, 4, 1, candidate);
      // A candidate with a position fixes that end's point in the context: the from point for the
      // source end, the to point otherwise.
      if (candidate.hasPosition()) {
         Point2 point = new Point2(
            candidate.xAt(this.kind, this.position),
            candidate.yAt(this.kind, this.position)
         );
         if (sourceSide) {
            direction.putFrom(edge, point);
            if (Options.flag) {
               direction.putTo(edge, point);
            }
         } else {
            direction.putTo(edge, point);
         }
      }

      // Distances are always 0 to 3 here, so the default case covers distance 0 and gives flag 1.
      switch (distance) {
         case 1:
            return FrameFlags.of((byte)4, candidate.hasPosition());
         case 2:
            return FrameFlags.of((byte)2, candidate.hasPosition());
         case 3:
            return FrameFlags.of((byte)8, candidate.hasPosition());
         default:
            return FrameFlags.of((byte)1, candidate.hasPosition());
      }
   }

   /**
    * Wraps one cached entry with a countdown: remaining starts at the weight, and pickBest lowers
    * it on each pick and skips the candidate once it reaches zero.
    */
   private static final class CandidateEntry implements CandidateSource.Entry {
      private final Measure candidate;
      private final int weight;
      int remaining;

      private CandidateEntry(CandidateSource.Entry entry) {
         this.candidate = entry.getCandidate();
         this.remaining = entry.getWeight();
         this.weight = entry.getWeight();
      }

      public int getWeight() {
         return this.weight;
      }

      public Measure getCandidate() {
         return this.candidate;
      }
   }

   /**
    * Keeps the cached entries for one end in two views: a chain in CandidateComparator order,
    * which retainKnown walks and pickBest shrinks, and a map from candidate to entry for weight
    * lookups.
    */
   private class CandidateSelection {
      private final Chain entries;
      private final HashMap entriesByCandidate;

      public CandidateSelection() {
         this(null);
      }

      private CandidateSelection(Iterator iterator) {
         this.entries = new Chain();
         this.entriesByCandidate = new HashMap();
         if (iterator != null) {
            while (iterator.hasNext()) {
               CandidateSource.Entry entry = (CandidateSource.Entry)iterator.next();
               CandidateEntry candidateEntry = new CandidateEntry(entry);
               this.entries.add(candidateEntry);
               // When two entries share a candidate, the later one replaces the earlier in the map
               // while both stay in the chain.
               this.entriesByCandidate.put(entry.getCandidate(), candidateEntry);
               if (Options.flag) {
                  return;
               }
            }

            // Sorting once after loading makes retainKnown return known candidates in ranking
            // order, which decides ties in pickBest.
            this.entries.sort(new CandidateRanker.CandidateComparator());
         }
      }

      /**
       * Stored flags for the end act both as a filter and as the answer when no candidate fits
       * them. With no candidates at all the stored flags are returned as they are. Without stored
       * flags every candidate fits, and the edge's own candidates are first narrowed to those in
       * the cached ranking; otherwise the best fitting candidate is turned into a result.
       */
      private FrameFlags computeResult(Edge edge, boolean sourceSide, DecodeContext direction) {
         FrameFlags own = this.ownResult(edge, sourceSide);
         // The existing end point; matchesFit compares candidate positions against it.
         Point2 point = sourceSide ? direction.sourcePoint(edge) : direction.targetPoint(edge);
         Collection<Measure> candidates = this.collectCandidates(edge, sourceSide);
         if (candidates != null && !candidates.isEmpty()) {
            Collection fitting = this.filterByFit(candidates, own, point);
            if (fitting.isEmpty()) {
               if (own != null) {
                  return own;
               } else {
                  FrameFlags fb = this.fallbackCandidate(candidates, direction, edge, sourceSide);
                  if (fb != null) {
                     return fb;
                  } else {
                     Measure candidate = this.pickBest(fitting);
                     return CandidateRanker.this.buildResult(direction, edge, candidate, sourceSide);
                  }
               }
            } else {
               FrameFlags fallback = null;
               if (own == null) {
                  fallback = this.fallbackCandidate(candidates, direction, edge, sourceSide);
               }

               if (fallback != null) {
                  return fallback;
               } else {
                  Measure candidate = this.pickBest(fitting);
                  return CandidateRanker.this.buildResult(direction, edge, candidate, sourceSide);
               }
            }
         } else {
            return own;
         }
      }

      /**
       * Used only when the candidates came from the edge data rather than the cache. It yields
       * null when retainKnown and pickBest leave nothing, so the caller falls back to the fitting
       * list.
       */
      private FrameFlags fallbackCandidate(Collection candidates, DecodeContext direction, Edge edge, boolean sourceSide) {
         if (!CandidateRanker.this.hasCandidates(edge, sourceSide)) {
            return null;
         } else {
            Measure fallback = this.pickBest(this.retainKnown(candidates));
            return fallback != null ? CandidateRanker.this.buildResult(direction, edge, fallback, sourceSide) : null;
         }
      }

      /**
       * Flags already recorded on the edge data for this end; null means there is no constraint to
       * match.
       */
      private FrameFlags ownResult(Edge edge, boolean sourceSide) {
         return sourceSide ? CandidateRanker.this.lookup.lookupEdgeData(edge).sourceFlags() : CandidateRanker.this.lookup.lookupEdgeData(edge).targetFlags();
      }

      /**
       * With no stored flags every candidate is kept; otherwise only those that matchesFit
       * accepts, in input order.
       */
      private Collection filterByFit(Collection candidates, FrameFlags fb, Point2 point) {
         ArrayList fitting = new ArrayList();
         Iterator iterator = candidates.iterator();

         while (iterator.hasNext()) {
            Measure candidate = (Measure)iterator.next();
            if (fb == null || this.matchesFit(candidate, fb, point)) {
               fitting.add(candidate);
               if (Options.flag) {
                  break;
               }
            }
         }

         return fitting;
      }

      /**
       * Returns the input unchanged when the chain is empty. Otherwise it returns only candidates
       * that still have a chain entry, in chain order rather than input order, so exhausted or
       * uncached candidates drop out.
       */
      private Collection retainKnown(Collection candidates) {
         ArrayList result = new ArrayList();
         if (this.entries.isEmpty()) {
            return candidates;
         } else {
            HashSet set = new HashSet(candidates);
            Iterator iterator = this.entries.iterator();

            while (iterator.hasNext()) {
               CandidateRanker.CandidateEntry entry = (CandidateRanker.CandidateEntry)iterator.next();
               Measure candidate = entry.getCandidate();
               if (set.contains(candidate)) {
                  result.add(candidate);
                  if (Options.flag) {
                     break;
                  }
               }
            }

            return result;
         }
      }

      /**
       * A candidate fits when the flags need no position, or its coordinates equal the point
       * exactly as doubles; and also when the flags accept any side, or their side mask equals the
       * candidate's bits exactly.
       */
      private boolean matchesFit(Measure candidate, FrameFlags flags, Point2 offset) {
         int bits = candidate.bitsFor(CandidateRanker.this.kind);
         double x = candidate.hasPosition() ? candidate.xAt(CandidateRanker.this.kind, CandidateRanker.this.position) : 0.0;
         double y = candidate.hasPosition() ? candidate.yAt(CandidateRanker.this.kind, CandidateRanker.this.position) : 0.0;
         return (!flags.requiresPosition() || candidate.hasPosition() && x == offset.x && y == offset.y)
            && (flags.acceptsAnySide() || bits == flags.sideMask());
      }

      /**
       * Finds the smallest distance by maximising its negation; the strict comparison keeps the
       * earliest of equal candidates. Candidates whose entry is exhausted are skipped, candidates
       * with no entry are always eligible, and an empty input gives null.
       */
      private Measure pickBest(Collection candidates) {
         Measure best = null;
         double bestScore = -1.7976931348623157E308;
         Iterator iterator = candidates.iterator();

         CandidateRanker.CandidateEntry entry;
         while (true) {
            if (iterator.hasNext()) {
               Measure candidate = (Measure)iterator.next();
               entry = (CandidateRanker.CandidateEntry)this.entriesByCandidate.get(candidate);
               if (Options.flag) {
                  break;
               }

               if (entry != null && entry.remaining <= 0) {
                  continue;
               }

               double score = -candidate.distance();
               if (!(score > bestScore)) {
                  continue;
               }

               bestScore = score;
               best = candidate;
               if (!Options.flag) {
                  continue;
               }
            }

            entry = (CandidateRanker.CandidateEntry)this.entriesByCandidate.get(best);
            break;
         }

         // Uses up one unit of the chosen entry's weight; an entry that reaches zero leaves the
         // chain, so retainKnown stops returning it.
         if (entry != null) {
            entry.remaining--;
            if (entry.remaining <= 0) {
               this.entries.remove(entry);
            }
         }

         return best;
      }

      /**
       * Prefers the edge's own list for this end. Only when that list is null or empty does it
       * copy the cached source's candidates, keyed by the end node itself rather than by its
       * partner as in lookupCandidates.
       */
      private Collection collectCandidates(Edge edge, boolean sourceSide) {
         NodeLayout pair = CandidateRanker.this.lookup.lookupEdgeData(edge);
         Collection candidates = sourceSide ? pair.sourceCandidates() : pair.targetCandidates();
         if (candidates == null || candidates.isEmpty()) {
            CandidateSource info = this.findInfo(sourceSide ? edge.source() : edge.target(), CandidateRanker.this.cache);
            if (info != null) {
               candidates = new ArrayList();

               CandidateSource.Entry entry;
               for(Iterator iterator = info.iterator(); iterator.hasNext(); candidates.add(entry.getCandidate())) {
                  entry = (CandidateSource.Entry)iterator.next();
                  if (Options.flag) {
                     return candidates;
                  }

                  if (Options.flag) {
                     break;
                  }
               }
            }
         }

         return candidates;
      }

      private CandidateSource findInfo(Node2 node, NodePredicate cache) {
         return cache != null ? (CandidateSource)cache.get(node) : null;
      }
   }

   /**
    * Orders entries by ascending distance, then ascending direction. Within one direction, 1 sorts
    * by primary ascending, 2 by primary descending, 4 by secondary ascending and any other by
    * secondary descending.
    */
   private static class CandidateComparator implements Comparator {
      private CandidateComparator() {
      }

      public int compare(Object a, Object b) {
         CandidateRanker.CandidateEntry aEntry = (CandidateRanker.CandidateEntry)a;
         CandidateRanker.CandidateEntry bEntry = (CandidateRanker.CandidateEntry)b;
         Measure aCandidate = aEntry.getCandidate();
         Measure bCandidate = bEntry.getCandidate();
         int diff = ListSorter.compareInts(aCandidate.distance(), bCandidate.distance());
         if (diff != 0) {
            return diff;
         } else {
            int dir = aCandidate.direction();
            diff = ListSorter.compareInts(dir, bCandidate.direction());
            if (diff != 0) {
               return diff;
            } else if (dir == 1) {
               return ListSorter.compareInts(aCandidate.primary(), bCandidate.primary());
            } else if (dir == 2) {
               return ListSorter.compareInts(bCandidate.primary(), aCandidate.primary());
            } else {
               return dir == 4
                  ? ListSorter.compareInts(aCandidate.secondary(), bCandidate.secondary())
                  : ListSorter.compareInts(bCandidate.secondary(), aCandidate.secondary());
            }
         }
      }
   }
}
