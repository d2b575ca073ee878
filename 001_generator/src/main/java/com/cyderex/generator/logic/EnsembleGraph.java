package com.cyderex.generator.logic;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;
import org.dom4j.Element;

/**
 * A graph representation of a collection of connected ensembles.
 * 
 * 
 * The graph is initially modifiable (addMember, addPath). Once sealed (seal()), the graph is
 * frozen (it will throw an IllegalStateException if one tries to modify it).
 *
 * @param <M> Member (i.e. nodes) data
 * @param <P> Path (i.e. edges) data
 */
final class EnsembleGraph<M, P> {
  
  /**
   * The type of a path, defining how the components connected by the path are considered in the ensemble.
   */
  enum PathType { NORMAL, OPEN, REPLACE }
  
  /**
   * Matches paths whose type is the given type; used to build the per-type views in Member.
   */
  static final class PathTypePredicate<M, P> implements Predicate<Path<M, P>> {
    
    private final PathType type;
    
    PathTypePredicate(PathType type) {
      assert type != null;
      this.type = type;
    }
    
    @Override public boolean apply(Path<M, P> input) {
      if (input.getType() == type) {
        return true;
      }
      return false;
    }
  }
  
  /**
   * The graph members, remain null until the graph is finalized (seal() method) 
   */
  private Collection<Member<M, P>> members = null;
    
  /**
   * Members map is used to ensure that a member is not added twice. 
   * 
   * The map is used while the graph is modifiable, and discarded when the graph is sealed 
   * (the informations are aggregated inside the members).
   */
  private Map<Element, Member<M, P>> membersByElement;

  /**
   * Mutable list while the graph is modifiable; seal() replaces it with an immutable copy.
   */
  private Collection<Path<M, P>> paths;
    
  EnsembleGraph() {
    this.membersByElement = Maps.newHashMap();
    this.paths = Lists.newArrayList();
  }
  
  /**
   * Finalize the graph
   */
  void seal() {
    // Order matters: members must be copied from the map before the map is dropped. Call seal()
    // only once, because afterwards the map is null.
    this.members = ImmutableList.copyOf(membersByElement.values());
    this.membersByElement = null;
    this.paths = ImmutableList.copyOf(paths);
  }
  
  /**
   * Add a member element to the graph, if not already present.
   * 
   * In any case, return the given element's graph member. 
   */
  Member<M, P> addMember(Element panel) {
    Preconditions.checkNotNull(panel);
    // A null members collection is the only "modifiable" flag, and seal() is what sets it.
    Preconditions.checkState(members == null, "Ensemble graph is not modifiable");
    // Adding the same element again returns the existing member, so a member is never duplicated.
    Member<M, P> result = membersByElement.get(panel);
    if (result == null) {
      membersByElement.put(panel, result = new Member<M, P>(panel));
    }
    return result;
  }
  
  /**
   * Add a path to the graph.  
   */
  Path<M, P> addPath(PathInfo pathInfo) {
    Preconditions.checkNotNull(pathInfo);
    Preconditions.checkState(members == null, "Ensemble graph is not modifiable");
    // Both ends are registered as members, so a member never needs to be added before its paths.
    Member<M, P> source = addMember(pathInfo.sourceElement);
    Member<M, P> target = addMember(pathInfo.targetElement);
    Path<M, P> result = new Path<M, P>(source, target, pathInfo);
    // Paths are not deduplicated: the same PathInfo added twice yields two paths and registers
    // each one twice on its members.
    paths.add(result);
    return result;
  }
  
  /**
   * Null until seal(). toString() iterates over this, so it only works on a sealed graph.
   */
  Collection<Member<M, P>> getMembers() {
    return members;
  }

  Collection<Path<M, P>> getPaths() {
    return paths;
  }
  
  @Override public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Members: ");
    for(Member<M, P> member : getMembers()) {
      sb.append(SystemUtils.LINE_SEPARATOR);
      sb.append(member);
      sb.append(new StringBuilder(" [data: ").append(member.getData()).append("]").toString());
    }
    sb.append(SystemUtils.LINE_SEPARATOR);
    sb.append("Paths: ");
    for(Path<M, P> path : getPaths()) {
      sb.append(SystemUtils.LINE_SEPARATOR);
      sb.append(path);
      sb.append(new StringBuilder(" [data: ").append(path.getData()).append("]").toString());
    }
    return sb.toString();
  }

  /**
   * Graph node
   */
  static final class Member<M, P> {
    
    /**
     * The element represented in the graph
     */
    private final Element element;
    
    /**
     * The path lists and the type sets only grow, and only through the Path constructor.
     */
    private final Collection<Path<M, P>> incomingPaths;
    private final Collection<Path<M, P>> outgoingPaths;
    /**
     * Kept alongside the path lists so hasIncomingPath/hasOutgoingPath are set lookups rather than
     * scans.
     */
    private final Set<PathType> incomingPathTypes;
    private final Set<PathType> outgoingPathTypes;
    
    /**
     * Optional data associated to the member element
     */
    private M data;
    
    private Member(Element element) {
      Preconditions.checkNotNull(element);
      this.incomingPaths = Lists.newArrayList();
      this.outgoingPaths = Lists.newArrayList();
      this.incomingPathTypes = EnumSet.noneOf(PathType.class);
      this.outgoingPathTypes = EnumSet.noneOf(PathType.class);
      this.element = element;
    }
          
    Element getElement() {
      return element;
    }
    
    Collection<Path<M, P>> getIncomingPaths() {
      return Collections.unmodifiableCollection(incomingPaths);
    }

    Collection<Path<M, P>> getOutgoingPaths() {
      return Collections.unmodifiableCollection(outgoingPaths);
    }

    Collection<Path<M, P>> getIncomingPaths(PathType type) {
      // Collections2.filter returns a live view, so paths added later still show up in the result.
      return Collections.unmodifiableCollection(Collections2.filter(incomingPaths, new PathTypePredicate<M, P>(type)));
    }

    Collection<Path<M, P>> getOutgoingPaths(PathType type) {
      return Collections.unmodifiableCollection(Collections2.filter(outgoingPaths, new PathTypePredicate<M, P>(type)));
    }

    
    boolean hasIncomingPath(PathType type) {
      return incomingPathTypes.contains(type);
    }
    
    boolean hasOutgoingPath(PathType type) {
      return outgoingPathTypes.contains(type);
    }
    
    M getData() {
      return data;
    }

    void setData(M data) {
      this.data = data;
    }
    
    @Override public String toString() {
      // The id attribute may be absent, in which case this returns null.
      return getElement().attributeValue("id");
    }
  }

  /**
   * Graph edge 
   */
  static final class Path<M, P> {
    
    /**
     * The Member is the source of the path
     */
    private final Member<M, P> source;
    
    /**
     * The Member is the target of the path
     */
    private final Member<M, P> target;
    
    /**
     * The PathInfo that generated this path
     */
    private final PathInfo info;
    
    /**
     * Optional data associated to the edge
     */
    private P data;

    /**
     * Create a path and register it on its source and target members
     */
    private Path(Member<M, P> source, Member<M, P> target, PathInfo info) {
      this.source = Preconditions.checkNotNull(source);
      this.target = Preconditions.checkNotNull(target);
      this.info = Preconditions.checkNotNull(info);
      // Construction registers the path on both ends. For a self-loop (source == target) the same
      // member gets it as both incoming and outgoing.
      source.outgoingPaths.add(this);
      source.outgoingPathTypes.add(info.type);
      target.incomingPaths.add(this);
      target.incomingPathTypes.add(info.type);
    }
    
    Member<M, P> getSource() {
      return source;
    }

    Member<M, P> getTarget() {
      return target;
    }
    
    PathType getType() {
      return info.type;
    }
    
    /**
     * See {@link PathInfo#irrelevant}
     */
    boolean isIrrelevant() {
      return info.irrelevant;
    }

    List<Link> getLinks() {
      return info.links;
    }
    
    P getData() {
      return data;
    }

    void setData(P data) {
      this.data = data;
    }
    
    @Override public String toString() {
      return getType() + ":" + getSource() + "," + getTarget() + ":" + getLinks();
    }
  }
  
  /**
   * Intermediate description of a path composed by two elements and a list of links for each path
   * 
   * @see Path
   */
  static final class PathInfo {
    
    final Element sourceElement;
    final Element targetElement;
    final List<Link> links;
    final PathType type;
    final boolean irrelevant;

    PathInfo(Element sourceElement, Element targetElement, List<Link> links, PathType type, boolean irrelevant) {
      this.sourceElement = Preconditions.checkNotNull(sourceElement);
      this.targetElement = Preconditions.checkNotNull(targetElement);
      // Immutable copy: a null list or null links throw here, and later changes to the caller's
      // list do not reach this object.
      this.links = ImmutableList.copyOf(links);
      this.type = Preconditions.checkNotNull(type);
      this.irrelevant = irrelevant;
    }

    /**
     * Equality ignores type and irrelevant, so two infos that differ only in those are equal.
     * hashCode uses the same three fields.
     */
    @Override
    public boolean equals(Object obj) {
      if(obj == this) {
        return true;
      }
      if(!(obj instanceof PathInfo)) {
        return false;
      }
      PathInfo that = (PathInfo)obj;
      if(Objects.equal(this.sourceElement, that.sourceElement) &&
          Objects.equal(this.targetElement, that.targetElement) && 
          Objects.equal(this.links, that.links)) {
        return true;
      }
      else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(sourceElement, targetElement, links);
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("Path");
      sb.append(new StringBuilder(":{Source:").append(this.sourceElement.attributeValue("id")).append("}").toString());
      sb.append(new StringBuilder(":{Target:").append(this.targetElement.attributeValue("id")).append("}").toString());
      sb.append(new StringBuilder(":{Links:").append(this.links).append("}").toString());
      return sb.toString();
    }
  }
}
