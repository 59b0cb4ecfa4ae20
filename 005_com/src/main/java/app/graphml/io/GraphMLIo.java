/*
 * Adds GraphML reading and writing rules on top of c.e.b.d_2 for graphs, with extra node, edge,
 * port, hierarchy and named-configuration handling when the graph is a c.j.bo. Each write
 * registers a fresh ResourceCollector in the writer registry; values registered with it get
 * numeric ids and are later emitted by ResourcesWriter as Resource elements inside one Resources
 * element. Each read registers a fresh ResourceRegistry, which ResourcesReader fills with the raw
 * Resource nodes and which deserializes each one only on its first lookup. Node and edge realizers
 * are written by trying serializer lists in order, newest added first. Folder and group state is
 * written as a folder-type attribute by a writer listener and turned back into creation properties
 * by the matching reader listener.
 */
package app.graphml.io;

import c.e.b.b.ab;
import c.e.b.b.ac;
import c.e.b.b.w;
import c.e.b.b.z;
import c.e.b.d.aa;
import c.e.b.d.ad;
import c.e.b.d.x;
import app.canvas.gp;
import app.canvas.gq;
import app.canvas.gt;
import app.canvas.gv;
import app.canvas.hq;
import app.canvas.kd;
import app.canvas.v;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every void hook below that takes a graph and a registry calls the super implementation first and
 * then adds its own entries, so anything registered by the base class is already in place when
 * these additions run.
 */
public class GraphMLIo extends c.e.b.d_2 {
    /**
     * Node serializers of type bc, searched from index 0 by the third anonymous writer in
     * registerWriters; addSerializer inserts at index 0, so the serializer added last is tried
     * first.
     */
    private List serializers;
    /**
     * Edge serializers of type c.e.b.a.i, filled by addEdgeSerializer and searched by the fourth
     * anonymous writer in registerWriters in the same newest-first order.
     */
    private List graphSerializers;

    /**
     * Each of these static Class fields stays null until its first use, then holds the result of
     * loadClass and is reused as a registry key; the same Class object must be used to register a
     * value and to look it up, as resourceSinkClass is in b, ResourcesWriter.b and
     * createRealizerWriter.
     */
    static Class realizerWriterClass;
    static Class resourceSinkClass;
    static Class nameEncoderClass;
    static Class resourceLookupClass;
    static Class nodeEntryHandlerClass;
    static Class layoutEntryHandlerClass;
    static Class portEntryHandlerClass;
    static Class nodeConfEntryHandlerClass;
    static Class graphConfEntryHandlerClass;
    static Class writerExtensionClass;
    static Class creationPropertiesClass;

    /**
     * Write-side resource sink: HashMap keys use equals and hashCode, so registering an equal
     * object twice yields the first item again, while itemList keeps registration order, which
     * becomes the output order of the Resource elements.
     */
    private static class ResourceCollector implements bp {
        private HashMap items;
        private List itemList;
        /**
         * Last id handed out; it starts at 0 and is incremented before use, so ids run "1", "2",
         * "3" and so on within one collector.
         */
        private int counter;

        private ResourceCollector() {
            this.items = new HashMap();
            this.itemList = new LinkedList();
        }

        /**
         * Registers without a name, so the Resource element written for this item gets no type
         * attribute.
         */
        public bn a(Object obj, c.e.b.d.t handler) {
            return this.a(obj, handler, null);
        }

        public bn a(Object obj, c.e.b.d.t handler, String name) {
            // Example: registering objects A, B, then A again returns items with ids "1", "2" and
            // again "1"; only two items end up in itemList and the counter stays at 2.
            if(this.a(obj)) {
                return (bn)this.items.get(obj);
            } else {
                ++this.counter;
                String id = String.valueOf(this.counter);
                ResourceCollector.ResourceItem item = new ResourceCollector.ResourceItem(id, name, handler, obj);
                this.items.put(obj, item);
                this.itemList.add(item);
                return item;
            }
        }

        /**
         * Writes one Resource element per collected item, with its id, optional type and the
         * content written by the item's handler; index i counts items already written across all
         * passes, so the outer loop ends only when no unwritten item is left.
         */
        public void a(c.e.b.d.j context, ad writer) throws c.e.b.d.k {
            boolean flag = c.e.b.a.b.g;

            int i = 0;
            // resources registered while writing are picked up by another pass over a fresh snapshot
            while(i < this.itemList.size()) {
                // The handler may register new resources through the sink passed in its context;
                // iterating a copy avoids the ConcurrentModificationException that adding to a
                // LinkedList during its own iteration would raise, and the outer loop then writes
                // the additions. Example: items 1 and 2 written, item 2's handler adds item 3, i
                // becomes 2 while size is 3, so a new snapshot is taken and item 3 is written from
                // index 2.
                List snapshot = new LinkedList(this.itemList);

                restart:
                while(true) {
                    // Starting at index i skips items already written in an earlier pass, so no
                    // Resource is written twice.
                    Iterator iterator = snapshot.listIterator(i);

                    while(iterator.hasNext()) {
                        bn info = (bn)iterator.next();
                        c.e.b.d.t handler = info.c();

                        writer.a("Resource", "http://www.yworks.com/xml/graphml");
                        writer.c("id", info.b());
                        String type = info.a();
                        if(flag) {
                            continue restart;
                        }

                        // The type attribute is the item's name; a null or empty name leaves the
                        // attribute out entirely.
                        if(type != null && type.length() > 0) {
                            writer.c("type", type);
                        }

                        // With a handler the value is written through a new c.e.b.d.s that carries
                        // this collector, the context and the value; without one the value goes to
                        // context.b instead.
                        if(handler != null) {
                            handler.a(new c.e.b.d.s(this, context, info.d()));
                        } else {
                            context.b(info.d());
                        }

                        // Closes the Resource element opened at the top of this iteration before
                        // the count moves on.
                        writer.e();
                        ++i;
                    }
                    break;
                }
            }
        }

        /**
         * Uses the same key equality as the HashMap, so equal but distinct objects count as
         * already registered.
         */
        public boolean a(Object obj) {
            return this.items.containsKey(obj);
        }

        /**
         * Returns the live list in registration order, not a copy, so changes made through it
         * affect what gets written.
         */
        public Collection a() {
            return this.itemList;
        }

        /**
         * Holds one registered resource: b() gives the id, a() the name written as type, c() the
         * handler and d() the value; nothing changes them after construction.
         */
        private static class ResourceItem implements bn {
            private Object value;
            private String id;
            private String name;
            private c.e.b.d.t handler;

            public ResourceItem(String id, String name, c.e.b.d.t handler, Object value) {
                this.value = value;
                this.id = id;
                this.handler = handler;
                this.name = name;
            }

            public Object d() {
                return this.value;
            }

            public String b() {
                return this.id;
            }

            public c.e.b.d.t c() {
                return this.handler;
            }

            public String a() {
                return this.name;
            }
        }
    }

    /**
     * Read-side counterpart of ResourceCollector, mapping each Resource id to an entry that holds
     * its raw node until the value is first requested.
     */
    private static class ResourceRegistry implements bo {
        private HashMap entries;

        private ResourceRegistry() {
            this.entries = new HashMap();
        }

        // resources are deserialized lazily on their first lookup and cached afterwards
        public Object a(String id, c.e.b.b.j deserializer, Class hint, c.e.b.b.q context) throws c.e.b.b.r {
            // An id that was never registered by ResourcesReader yields null rather than an error.
            GraphMLIo.ResourceRegistry.ResourceEntry entry = (GraphMLIo.ResourceRegistry.ResourceEntry)this.entries.get(id);

            if(entry == null) {
                return null;
            }

            if(!GraphMLIo.ResourceRegistry.ResourceEntry.isResolved(entry)) {
                // ac.a selects the node holding the value from the stored Resource node; that node
                // is what the deserializer or the context reads.
                Node valueNode = ac.a(GraphMLIo.ResourceRegistry.ResourceEntry.getNode(entry));

                // This early return leaves the entry unresolved, so a later lookup of the same id
                // repeats the ac.a check instead of using a cached null.
                if(valueNode == null) {
                    GraphMLIo.ResourceRegistry.ResourceEntry.setValue(entry, (Object)null);
                    return null;
                }

                if(deserializer != null) {
                    // The deserializer gets a c.e.b.b.i built from this registry, the caller's
                    // context, the value node and the type hint, and reports its outcome through
                    // it.
                    c.e.b.b.i ictx = new c.e.b.b.i(this, context, valueNode, hint);

                    try {
                        deserializer.a(ictx);
                    } catch (c.e.b.b.r r) {
                        throw r;
                    }

                    // When ictx.c() is false the value stays null, yet the entry is still marked
                    // resolved below, so later lookups return that cached null.
                    if(ictx.c()) {
                        GraphMLIo.ResourceRegistry.ResourceEntry.setValue(entry, ictx.b());
                        if(c.e.b.a.b.g) {
                            GraphMLIo.ResourceRegistry.ResourceEntry.setValue(entry, context.a(context, valueNode, hint));
                        }
                    }
                } else {
                    // Without a deserializer the value comes from context.a with the same context,
                    // node and hint.
                    GraphMLIo.ResourceRegistry.ResourceEntry.setValue(entry, context.a(context, valueNode, hint));
                }

                // From here on the cached value is returned as is; later lookups with another
                // deserializer or hint do not deserialize again.
                GraphMLIo.ResourceRegistry.ResourceEntry.setResolved(entry, true);
            }

            return GraphMLIo.ResourceRegistry.ResourceEntry.getValue(entry);
        }

        /**
         * Stores the raw Resource node under its id; a second node with the same id replaces the
         * first entry together with any value already resolved for it.
         */
        public void a(String id, Node resourceNode) {
            GraphMLIo.ResourceRegistry.ResourceEntry entry = new GraphMLIo.ResourceRegistry.ResourceEntry();
            GraphMLIo.ResourceRegistry.ResourceEntry.setNode(entry, resourceNode);
            this.entries.put(id, entry);
        }

        /**
         * Per-id state: the raw node, the value once resolved, and whether resolution has
         * finished; the static accessors are the only way the registry reads and writes these
         * fields.
         */
        private static class ResourceEntry {
            private Object value;
            private Node node;
            private boolean resolved;

            private ResourceEntry() {
            }

            static Node setNode(GraphMLIo.ResourceRegistry.ResourceEntry entry, Node node) {
                return entry.node = node;
            }

            static Node getNode(GraphMLIo.ResourceRegistry.ResourceEntry entry) {
                return entry.node;
            }

            static Object setValue(GraphMLIo.ResourceRegistry.ResourceEntry entry, Object value) {
                return entry.value = value;
            }

            static boolean setResolved(GraphMLIo.ResourceRegistry.ResourceEntry entry, boolean resolved) {
                return entry.resolved = resolved;
            }

            static Object getValue(GraphMLIo.ResourceRegistry.ResourceEntry entry) {
                return entry.value;
            }

            static boolean isResolved(GraphMLIo.ResourceRegistry.ResourceEntry entry) {
                return entry.resolved;
            }
        }
    }

    /**
     * Writes the Resources section: it declares its key through a(), and b() opens the Resources
     * element and lets the resource sink fill it.
     */
    private static class ResourcesWriter implements c.e.b.d.o {
        private ResourcesWriter() {
        }

        /**
         * Attributes for the key declaration, a type attribute valued resources and a for
         * attribute valued graphml; ResourcesReader.a selects its reader by the same type value.
         */
        public Collection a() {
            ArrayList al = new ArrayList();
            al.add(new c.e.b.d.m("yfiles.type", null, "resources"));
            al.add(new c.e.b.d.m("for", null, "graphml"));
            return al;
        }

        /**
         * Returns false for every context.
         */
        public boolean a(c.e.b.d.j context) {
            return false;
        }

        public void b(c.e.b.d.j context) throws c.e.b.d.k {
            // The Resources element opened here is closed by writer.e() after the try block, so it
            // is closed only when no c.e.b.d.k escapes.
            ad writer = context.e();

            try {
                writer.a("Resources", "http://www.yworks.com/xml/graphml");
                // Looks the sink up with the same class key that b registers the ResourceCollector
                // under; with no sink the Resources element is written empty.
                bp sink = (bp)context.a(GraphMLIo.resourceSinkClass != null?GraphMLIo.resourceSinkClass:(GraphMLIo.resourceSinkClass = GraphMLIo.loadClass("c.e.b.a.bp")));
                if(sink != null) {
                    sink.a(context, writer);
                }
            } catch (c.e.b.d.k e) {
                throw e;
            }

            writer.e();
        }

        public void c(c.e.b.d.j context) {
        }

        /**
         * Fixed scope value c_4 of c.e.b.d.ab for this writer.
         */
        public c.e.b.d.ab bL_() {
            return c.e.b.d.ab.c_4;
        }

        /**
         * A new empty list on every call.
         */
        public Collection c() {
            return new ArrayList();
        }
    }

    /**
     * Reads the Resources section back into the ResourceRegistry of the current read; a(Element)
     * decides whether it applies and a_ does the reading.
     */
    private static class ResourcesReader implements c.e.b.b.t {
        private ResourcesReader() {
        }

        /**
         * Accepts a key element whose type attribute names resources; the attribute name is
         * compared in lower case, so Yfiles.Type and yfiles.type both match, while the value must
         * be exactly resources.
         */
        public boolean a(Element context) {
            boolean flag = c.e.b.a.b.g;
            NamedNodeMap attributes = context.getAttributes();
            String type = null;

            for(int index = 0; index < attributes.getLength(); ++index) {
                Node attribute = attributes.item(index);
                boolean condition = "yfiles.type".equals(attribute.getNodeName().toLowerCase());
                if(flag) {
                    return condition;
                }

                if(condition) {
                    type = attribute.getNodeValue();
                }

                if(flag) {
                    break;
                }
            }

            // With several matching attributes the last one wins; example: type values "graphics"
            // then "resources" accept the element, "Resources" alone does not.
            return type != null && "resources".equals(type);
        }

        public void a(c.e.b.b.q context) {
        }

        /**
         * Finds the Resources element among the direct children of the value node and registers
         * each Resource child by id; with no registry in the context nothing is read.
         */
        public void a_(c.e.b.b.q context, Node value) {
            boolean flag = c.e.b.a.b.g;
            bo registry = (bo)context.a(GraphMLIo.resourceLookupClass != null?GraphMLIo.resourceLookupClass:(GraphMLIo.resourceLookupClass = GraphMLIo.loadClass("c.e.b.a.bo")));
            if(registry != null) {
                Node resources = null;

                for(int ix = 0; ix < value.getChildNodes().getLength(); ++ix) {
                    Node n = value.getChildNodes().item(ix);
                    if(flag) {
                        return;
                    }

                    // Node type 1 is the DOM ELEMENT_NODE constant; only the first Resources
                    // element with the expected local name and namespace is used.
                    if(n.getNodeType() == 1 && "Resources".equals(n.getLocalName()) && "http://www.yworks.com/xml/graphml".equals(n.getNamespaceURI())) {
                        resources = n;
                        break;
                    }
                }

                if(resources != null) {
                    NodeList rn = resources.getChildNodes();

                    for(int rx = 0; rx < rn.getLength(); ++rx) {
                        Node resource = rn.item(rx);
                        if(resource.getNodeType() == 1 && "Resource".equals(resource.getLocalName()) && "http://www.yworks.com/xml/graphml".equals(resource.getNamespaceURI())) {
                            // Every Resource element must carry an id attribute, since
                            // getNamedItem returns null when it is absent and getNodeValue is then
                            // called on null; with a repeated id the later element replaces the
                            // earlier one in the registry.
                            String id = resource.getAttributes().getNamedItem("id").getNodeValue();
                            registry.a(id, resource);
                        }

                        if(flag) {
                            break;
                        }
                    }
                }

            }
        }

        /**
         * Fixed scope value c_4 of c.e.b.b.aa for this reader.
         */
        public c.e.b.b.aa bK_() {
            return c.e.b.b.aa.c_4;
        }
    }

    /**
     * Name conversion registered under the c.e.b.aw key on both sides: writing goes through
     * c.e.s.a and reading through c.e.s.d, so both are used as a matching pair.
     */
    private static class NameEncoder implements c.e.b.aw {
        private NameEncoder() {
        }

        public String a(String value, c.e.b.d.j context) {
            return c.e.s.a(value);
        }

        public String a(String value, c.e.b.b.q context) {
            return c.e.s.d(value);
        }
    }

    /**
     * Shared stateless serializer that writes an Image value as encoded PNG text.
     */
    static final class ImageSerializer implements c.e.b.d.t {
        private static final GraphMLIo.ImageSerializer instance = new GraphMLIo.ImageSerializer();

        private ImageSerializer() {
        }

        public static GraphMLIo.ImageSerializer getInstance() {
            return instance;
        }

        /**
         * Encodes the image as PNG into memory, turns the bytes into text with c.e.b.a_2.a and
         * writes that text into the current element; when no text is produced nothing is written.
         */
        protected void writeImage(Image image, ad writer, c.e.b.d.j context) throws c.e.b.d.u {
            // Takes the first writer ImageIO registers for the png suffix.
            ImageWriter iw = (ImageWriter)ImageIO.getImageWritersBySuffix("png").next();

            String serializedContent = null;

            if(iw != null) {
                // Type 2 is BufferedImage.TYPE_INT_ARGB; drawing any Image into it first gives the
                // PNG writer a BufferedImage with an alpha channel, whatever the source image
                // type.
                BufferedImage argbImage = new BufferedImage(image.getWidth(null), image.getHeight(null), 2);
                Graphics g = argbImage.createGraphics();
                g.drawImage(image, 0, 0, null);
                g.dispose();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ImageOutputStream ios = null;

                try {
                    ios = ImageIO.createImageOutputStream(bos);
                    iw.setOutput(ios);
                    iw.write(argbImage);
                    serializedContent = c.e.b.a_2.a(bos.toByteArray());
                } catch (IOException e) {
                    // When ao.a returns true for IGNORE_UNKNOWN_REALIZERS, which the writer-side c
                    // hook sets to true, the error is only logged and the image is left out;
                    // otherwise it becomes a c.e.b.d.u.
                    if(ao.a(context, "y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS")) {
                        c.i.k.a((Object)("Unable to encode image resource: " + e.getMessage()));
                        return;
                    }

                    throw new c.e.b.d.u("Error serializing image content", e);
                } finally {
                    // The image stream is closed on both paths, and a failure while closing is
                    // dropped so it cannot hide the outcome above.
                    try {
                        if(ios != null) {
                            ios.close();
                        }
                    } catch (IOException ignored) {
                    }
                }
            }

            if(serializedContent != null) {
                writer.c(serializedContent);
            }
        }

        /**
         * Only Image values are written and marked handled with ctx.a(true); any other value
         * leaves ctx unmarked.
         */
        public void a(c.e.b.d.s ctx) throws c.e.b.d.u {
            Object value = ctx.a();

            try {
                if(value instanceof Image) {
                    this.writeImage((Image)Image.class.cast(value), ctx.e(), ctx.d());
                    ctx.a(true);
                }
            } catch(c.e.b.d.u e) {
                throw e;
            }
        }
    }

    /**
     * Shared deserializer that turns encoded PNG text back into an image, caching the screen
     * graphics configuration used to build images suited to the display.
     */
    static final class ImageDeserializer implements c.e.b.b.j {
        private static final GraphMLIo.ImageDeserializer instance = new GraphMLIo.ImageDeserializer();
        private GraphicsEnvironment environment;
        private GraphicsConfiguration configuration;

        private ImageDeserializer() {
        }


        public static GraphMLIo.ImageDeserializer getInstance() {
            return instance;
        }

        /**
         * Decodes the text with c.e.b.a_2.a, the counterpart of the encoding used by
         * ImageSerializer, reads the bytes with ImageIO and, when a display is available, copies
         * the result into a screen-compatible image.
         */
        protected Object readImage(Node valueNode, c.e.b.b.q context) throws c.e.b.b.r {
            if(valueNode == null) {
                return null;
            } else {
                byte[] resource = c.e.b.a_2.a(valueNode.getNodeValue());
                ByteArrayInputStream bis = null;

                try {
                    bis = new ByteArrayInputStream(resource);
                    BufferedImage rawImage = ImageIO.read(bis);
                    // In a headless environment there is no screen device to match, so the decoded
                    // image is returned unchanged.
                    if(GraphicsEnvironment.isHeadless()) {
                        return rawImage;
                    } else {
                        Image optimizedImage;
                        try {
                            optimizedImage = this.toOptimizedImage(rawImage.getWidth(null), rawImage.getHeight(null), rawImage);
                        } catch (Exception e) {
                            c.i.k.a((Object)("Creating optimized image failed, returning raw image IO image: " + e.getMessage()));
                            return rawImage;
                        }

                        return optimizedImage;
                    }
                } catch (IOException e) {
                    String message = "Cannot load image from embedded location: " + e.getMessage();
                    // IGNORE_RESOURCE_ERRORS is set to true by the reader-side f hook, so read
                    // errors there are logged and yield null; without it they become a c.e.b.b.r.
                    if(ao.a(context, "y.io.graphml.input.DeserializationProperties.IGNORE_RESOURCE_ERRORS")) {
                        c.i.k.a((Object)(message + ", ignoring"));
                        return null;
                    } else {
                        throw new c.e.b.b.r(message, e);
                    }
                } finally {
                    try {
                        if(bis != null) {
                            bis.close();
                        }
                    } catch (IOException ignored) {
                    }

                }
            }
        }

        /**
         * Copies the raw image into an image created by the default screen configuration with the
         * same transparency mode, which keeps alpha for transparent sources.
         */
        protected Image toOptimizedImage(int width, int height, BufferedImage rawImage) {
            GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
            // The configuration is fetched again only when the local graphics environment object
            // changes or none is cached yet, so repeated loads reuse it.
            if(this.environment != environment || this.configuration == null) {
                this.environment = environment;
                this.configuration = this.environment.getDefaultScreenDevice().getDefaultConfiguration();
            }

            BufferedImage optImg = this.configuration.createCompatibleImage(width, height, rawImage.getColorModel().getTransparency());
            Graphics2D g2d = (Graphics2D)optImg.getGraphics();

            try {
                // Clearing to white with alpha 0 makes every pixel fully transparent first, so
                // areas the raw image leaves transparent stay transparent in the copy.
                g2d.setBackground(new Color('\u00ff', '\u00ff', '\u00ff', 0));
                g2d.clearRect(0, 0, width, height);
                g2d.drawImage(rawImage, 0, 0, null);
            } finally {
                g2d.dispose();
            }

            return optImg;
        }

        /**
         * Only a text node (DOM type 3) is decoded; for any other node type ctx is left without a
         * result.
         */
        public void a(c.e.b.b.i ctx) throws c.e.b.b.r {
            Node value = ctx.e();

            try {
                if(value.getNodeType() == 3) {
                    Object result = this.readImage(value, ctx.d());
                    ctx.a(result);
                }
            } catch(c.e.b.b.r e) {
                throw e;
            }
        }
    }

    /**
     * The lists must exist before registerSerializers runs, since it adds to them; as an
     * overridable method called here, an override runs before a subclass's own field initializers.
     */
    public GraphMLIo() {
        this.serializers = new LinkedList();
        this.graphSerializers = new LinkedList();
        this.registerSerializers();
        this.registerWriters();
        this.registerReaders();
    }

    /**
     * Per-write registry setup: an optional hierarchy writer, a fresh ResourceCollector under the
     * c.e.b.a.bp key and a NameEncoder under the c.e.b.aw key.
     */
    protected void b(c.c.j graph, c.e.b.d.l writerRegistry) {
        super.b(graph, writerRegistry);
        c.e.b.d.n realizerWriter = this.createHierarchyWriter(graph, writerRegistry);

        if (realizerWriter != null) {
            Class realizerClass;

            if (realizerWriterClass != null) {
                realizerClass = realizerWriterClass;
            } else {
                realizerClass = loadClass("c.e.b.d.n");
                realizerWriterClass = realizerClass;
            }
            writerRegistry.a(realizerClass, realizerWriter);
        }

        Class sinkClass;

        if (resourceSinkClass != null) {
            sinkClass = resourceSinkClass;
        } else {
            sinkClass = loadClass("c.e.b.a.bp");
            resourceSinkClass = sinkClass;
        }

        // A new collector for each call keeps ids and items from one write out of the next;
        // createRealizerWriter adds the Resources section only when this sink is found.
        writerRegistry.a(sinkClass, new GraphMLIo.ResourceCollector());
        Class encoderClass;

        if(nameEncoderClass != null) {
            encoderClass = nameEncoderClass;
        } else {
            encoderClass = loadClass("c.e.b.aw");
            nameEncoderClass = encoderClass;
        }

        writerRegistry.a(encoderClass, new GraphMLIo.NameEncoder());
    }

    /**
     * Returns an ar only for a c.j.bo graph for which c.j.a.r.a yields a non-null value; every
     * other graph gets null and b then registers no writer.
     */
    protected c.e.b.d.n createHierarchyWriter(c.c.j graph, c.e.b.d.l writerRegistry) {
        if(graph instanceof c.j.bo) {
            c.j.a.r hm = c.j.a.r.a(graph);
            if(hm != null) {
                return new ar(hm, graph);
            }
        }

        return null;
    }

    /**
     * For c.j.bo graphs four element readers are added in order (node style, edge, port, node);
     * the resources reader is added for every graph.
     */
    protected void d(c.c.j graph, c.e.b.b.s readerRegistry) {
        try {
            super.d(graph, readerRegistry);
            if(graph instanceof c.j.bo) {
                readerRegistry.a(this.createNodeStyleReader());
                readerRegistry.a(this.createEdgeReader());
                readerRegistry.a(this.createPortReader());
                readerRegistry.a(this.createNodeReader());
            }
        } catch(IllegalArgumentException e) {
            throw e;
        }

        readerRegistry.a(this.createResourcesReader());
    }

    /**
     * Each of the three candidates (ax, av, ba) is installed only while context.b() is false and
     * its own a() accepts the element, checked in that order.
     */
    protected c.e.b.b.u createNodeReader() {
        return new c.e.b.b.u() {
            public void a(ab context) {
                ax nodeDescriptionReader = new ax();
                if(!context.b() && nodeDescriptionReader.a(context.a())) {
                    context.a(nodeDescriptionReader);
                }

                av nodePortsReader = new av();
                if(!context.b() && nodePortsReader.a(context.a())) {
                    context.a(nodePortsReader);
                }

                ba nodeContentReader = new ba();
                if(!context.b() && nodeContentReader.a(context.a())) {
                    context.a(nodeContentReader);
                }

            }
        };
    }

    /**
     * A bg is installed only while ctx.b() is false, the element matches c.e.b.at.d by the static
     * c.e.b.d_2.a check, and bg accepts the element's attributes.
     */
    protected c.e.b.b.u createNodeStyleReader() {
        return new c.e.b.b.u() {
            public void a(ab ctx) {
                Element styleElement = ctx.a();
                bg mnStyleReader = new bg();
                if(!ctx.b() && c.e.b.d_2.a(styleElement, c.e.b.at.d) && mnStyleReader.a(styleElement.getAttributes())) {
                    ctx.a(mnStyleReader);
                }

            }
        };
    }

    /**
     * Installs a bl when ctx.b() is false and the bl accepts the element.
     */
    protected c.e.b.b.u createEdgeReader() {
        return new c.e.b.b.u() {
            public void a(ab ctx) {

                Element edgeStyleElement = ctx.a();
                bl edgeStyleReader = new bl();
                if(!ctx.b() && edgeStyleReader.a(edgeStyleElement)) {
                    ctx.a(edgeStyleReader);
                }

            }
        };
    }

    /**
     * Installs a bm when ctx.b() is false and the bm accepts the element.
     */
    protected c.e.b.b.u createPortReader() {
        return new c.e.b.b.u() {
            public void a(ab ctx) {

                Element portStyleElement = ctx.a();
                bm portStyleReader = new bm();
                if(!ctx.b() && portStyleReader.a(portStyleElement)) {
                    ctx.a(portStyleReader);
                }


            }
        };
    }

    /**
     * Installs a ResourcesReader when ctx.b() is false and its attribute check finds the resources
     * type.
     */
    protected c.e.b.b.u createResourcesReader() {
        return new c.e.b.b.u() {
            public void a(ab ctx) {

                Element resourcesElement = ctx.a();
                GraphMLIo.ResourcesReader resourcesReader = new GraphMLIo.ResourcesReader();
                if(!ctx.b() && resourcesReader.a(resourcesElement)) {
                    ctx.a(resourcesReader);
                }

            }
        };
    }

    /**
     * Registers the data writers for c.j.bo graphs and, for every graph, the writer that decides
     * on the Resources section.
     */
    protected void e(c.c.j graph, c.e.b.d.l writerRegistry) {
        try {
            super.e(graph, writerRegistry);
            if(graph instanceof c.j.bo) {
                writerRegistry.a(this.createNodeDataWriter());
                writerRegistry.a(this.createGroupDataWriter());
                writerRegistry.a(this.createEdgeDataWriter());
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        // Added outside the c.j.bo check, so even other graph types write a Resources section when
        // a sink is present.
        writerRegistry.a(this.createRealizerWriter());
    }

    protected c.e.b.d.p createRealizerWriter() {
        return new c.e.b.d.p() {
            public void a(c.e.b.d.r ctx) {
                Class sinkClass;

                if (GraphMLIo.resourceSinkClass != null) {
                    sinkClass = GraphMLIo.resourceSinkClass;
                } else {
                    sinkClass = GraphMLIo.loadClass("c.e.b.a.bp");
                    GraphMLIo.resourceSinkClass = sinkClass;
                }
                // The sink exists only when b has run for this write; without it no Resources key
                // is emitted at all.
                if(ctx.a().a(sinkClass) != null) {
                    ctx.a(new GraphMLIo.ResourcesWriter(), c.e.b.at.f);
                }
            }
        };
    }

    protected c.e.b.d.p createEdgeDataWriter() {
        return new c.e.b.d.p() {
            public void a(c.e.b.d.r ctx) {
                // All three writers (ay, aw, bb) share the c.e.b.at.e scope and are added in this
                // order.
                ctx.a(new ay(), c.e.b.at.e);
                ctx.a(new aw(), c.e.b.at.e);
                ctx.a(new bb(), c.e.b.at.e);
            }
        };
    }

    protected c.e.b.d.p createGroupDataWriter() {
        return new c.e.b.d.p() {
            public void a(c.e.b.d.r ctx) {
                // A single cc writer with scope c.e.b.at.c_4.
                ctx.a(new cc(), c.e.b.at.c_4);
            }
        };
    }

    protected c.e.b.d.p createNodeDataWriter() {
        return new c.e.b.d.p() {
            public void a(c.e.b.d.r ctx) {
                // A single cd writer with scope c.e.b.at.b.
                ctx.a(new cd(), c.e.b.at.b);
            }
        };
    }

    /**
     * Adds eleven handlers in a fixed order; the reader-side e hook below adds the same eleven in
     * the same order, so a change to one list needs the same change to the other.
     */
    protected void f(c.c.j graph, c.e.b.d.l writerRegistry) {
        super.f(graph, writerRegistry);
        writerRegistry.a(new cf());
        writerRegistry.a(new ce.a());
        writerRegistry.a(new ce.b());
        writerRegistry.a(new ck.c_2());
        writerRegistry.a(new ck.d_2());
        writerRegistry.a(new ck.j());
        writerRegistry.a(new ck.e());
        writerRegistry.a(new ck.h());
        writerRegistry.a(new ck.a());
        writerRegistry.a(new ck.b());
        writerRegistry.a(new ck.g());
    }

    /**
     * Mirror of the writer-side f hook; keep both lists identical so whatever one side writes the
     * other can read.
     */
    protected void e(c.c.j graph, c.e.b.b.s readerRegistry) {
        super.e(graph, readerRegistry);
        readerRegistry.a(new cf());
        readerRegistry.a(new ce.a());
        readerRegistry.a(new ce.b());
        readerRegistry.a(new ck.c_2());
        readerRegistry.a(new ck.d_2());
        readerRegistry.a(new ck.j());
        readerRegistry.a(new ck.e());
        readerRegistry.a(new ck.h());
        readerRegistry.a(new ck.a());
        readerRegistry.a(new ck.b());
        readerRegistry.a(new ck.g());
    }

    /**
     * Deserializers registered once per instance; gv.a, hq.a and v.a are cast to c.e.b.b.j because
     * they also implement c.e.b.d.t and registerWriters registers them again under that type.
     */
    private void registerReaders() {
        super.a((c.e.b.b.j) new gv.a());
        super.a(new at());
        super.a(new at.b());
        super.a(new c.e.b.a.g());
        super.a(new c.e.b.a.g.c_2());
        super.a(new c.e.b.a.g.d_2());
        super.a(new c.e.b.a.g.e());
        super.a(new c.e.b.a.g.b());
        super.a(new c.j.b.o.b());
        super.a((c.e.b.b.j) new hq.a());
        super.a((c.e.b.b.j) new v.a());
        // The four PClosure deserializers each get this instance at construction.
        super.a(new PClosure16(this));
        super.a(new PClosure17(this));
        super.a(new PClosure18(this));
        super.a(new PClosure19(this));
    }

    /**
     * Writer-side mirror of registerReaders, followed by four realizer serializers: two with fixed
     * implementations and two that search the instance's serializer lists.
     */
    private void registerWriters() {
        super.a((c.e.b.d.t) new gv.a());
        super.a(new au());
        super.a(new au.a());
        super.a(new c.e.b.a.h());
        super.a(new c.e.b.a.h.b());
        super.a(new c.e.b.a.h.c_2());
        super.a(new c.e.b.a.h.d_2());
        super.a(new c.e.b.a.h.a());
        super.a(new c.j.b.o.c_2());
        super.a((c.e.b.d.t) new hq.a());
        super.a((c.e.b.d.t) new v.a());
        super.a(new c.e.b.d.t() {
            public void a(c.e.b.d.s ctx) throws c.e.b.d.k {
                c.e.b.d.j context = ctx.d();
                Object value = ctx.a();
                if(value instanceof gt) {
                    gt nodeRealizer = (gt)value;
                    ad writer = context.e();
                    // Node realizers are first offered to the single implementation from
                    // c.e.b.a.k.b(), independent of the serializers list.
                    bc impl = c.e.b.a.k.b();

                    try {
                        if(impl.a(nodeRealizer, context)) {
                            // Each accepting implementation writes in the same order: open the
                            // element with its three values, write with a(), write again with b(),
                            // close with e(), then mark ctx handled.
                            writer.b(impl.a(), impl.c(), impl.d());
                            impl.a(nodeRealizer, writer, context);
                            impl.b(nodeRealizer, writer, context);
                            writer.e();
                            ctx.a(true);
                        }
                    } catch (c.e.b.d.k e) {
                        throw e;
                    }

                }
            }
        });
        super.a(new c.e.b.d.t() {
            public void a(c.e.b.d.s ctx) throws c.e.b.d.k {
                c.e.b.d.j context = ctx.d();
                Object value = ctx.a();
                if(value instanceof c.j.bf) {
                    c.j.bf edgeRealizer = (c.j.bf)value;
                    ad writer = context.e();
                    // Edge realizers are first offered to the single implementation from
                    // c.e.b.a.j.e(), independent of the graphSerializers list.
                    c.e.b.a.i impl = c.e.b.a.j.e();

                    try {
                        if(impl.a(edgeRealizer, context)) {
                            writer.b(impl.a(), impl.b(), impl.c());
                            impl.a(edgeRealizer, writer, context);
                            impl.b(edgeRealizer, writer, context);
                            writer.e();
                            ctx.a(true);
                        }
                    } catch (c.e.b.d.k e) {
                        throw e;
                    }

                }
            }
        });
        super.a(new c.e.b.d.t() {
            public void a(c.e.b.d.s ctx) throws c.e.b.d.k {
                boolean flag = c.e.b.a.b.g;
                c.e.b.d.j context = ctx.d();
                Object value = ctx.a();
                if (value instanceof gt) {
                    gt nodeRealizer = (gt) value;
                    ad writer = context.e();
                    // Searches the live serializers list from index 0, so with
                    // registerSerializers' additions bd is tried first and bs last, and a
                    // serializer added later by addSerializer comes before all of them.
                    Iterator it =
                            GraphMLIo.getSerializers(GraphMLIo.this).iterator();

                    next:
                    while (it.hasNext()) {
                        bc impl = (bc) it.next();

                        do {
                            if (!impl.a(nodeRealizer, context)) {
                                // A rejecting serializer skips to the next one; the first that
                                // accepts writes the realizer and the method returns, so at most
                                // one of them writes it.
                                continue next;
                            }
                            writer.b(impl.a(), impl.c(), impl.d());
                            impl.a(nodeRealizer, writer, context);
                            impl.b(nodeRealizer, writer, context);
                            writer.e();
                            ctx.a(true);
                        } while (flag);
                        return;
                    }
                }
            }
        });
        super.a(new c.e.b.d.t() {
            public void a(c.e.b.d.s ctx) throws c.e.b.d.k {
                boolean flag = c.e.b.a.b.g;
                c.e.b.d.j context = ctx.d();
                Object value = ctx.a();
                if (value instanceof c.j.bf) {
                    c.j.bf edgeRealizer = (c.j.bf) value;
                    ad writer = context.e();
                    // Same newest-first search over the edge serializer list; if no serializer
                    // accepts, ctx is left unmarked.
                    Iterator it = (GraphMLIo.getGraphSerializers(GraphMLIo.this)).iterator();

                    next:
                    while (it.hasNext()) {
                        c.e.b.a.i impl = (c.e.b.a.i) it.next();

                        do {
                            if (!impl.a(edgeRealizer, context)) {
                                continue next;
                            }
                            writer.b(impl.a(), impl.b(), impl.c());
                            impl.a(edgeRealizer, writer, context);
                            impl.b(edgeRealizer, writer, context);
                            writer.e();
                            ctx.a(true);
                        } while (flag);
                        return;
                    }
                }
            }
        });
    }

    /**
     * Per-read registry setup: a fresh ResourceRegistry, five handlers that cope with unknown
     * named configurations, and the NameEncoder.
     */
    protected void c(c.c.j graph, c.e.b.b.s readerRegistry) {
        super.c(graph, readerRegistry);
        Class resLookUpClass;
        Class nodeEntryClass;
        Class layoutEntryClass;
        Class portEntryClass;
        Class nodeConfEntryClass;
        Class graphConfEntryClass;
        Class encoderClass;

        if(GraphMLIo.resourceLookupClass != null) {
            resLookUpClass = GraphMLIo.resourceLookupClass;
        } else {
            resLookUpClass = loadClass("c.e.b.a.bo");
            GraphMLIo.resourceLookupClass = resLookUpClass;
        }

        // One registry per call, filled by ResourcesReader and resolved lazily on each lookup.
        readerRegistry.a(resLookUpClass, new ResourceRegistry());

        if(GraphMLIo.nodeEntryHandlerClass != null) {
            nodeEntryClass = GraphMLIo.nodeEntryHandlerClass;
        } else {
            nodeEntryClass = loadClass("c.e.b.a.n$a");
            GraphMLIo.nodeEntryHandlerClass = nodeEntryClass;
        }

        readerRegistry.a(nodeEntryClass, new c.e.b.a.n.a() {
            // Handles a configuration name read from the element for a node entry; non-element
            // nodes are ignored.
            public void a(Node valueNode, c.j.bn conf, c.e.b.b.q context) {
                if(valueNode.getNodeType() == 1) {
                    // getAttribute returns an empty string when the attribute is absent, so a
                    // missing attribute and an empty one are both skipped.
                    String name = ((Element)valueNode).getAttribute("configuration");
                    if(name.length() > 0) {
                        c.j.bn.d_2 factory = c.j.bn.e();
                        if(!factory.c().contains(name)) {
                            c.i.k.a((Object)("Configuration " + name + " not found, substituting default configuration"));
                            // An unknown name is registered in the factory with the factory's a()
                            // value and then set on conf. Example: a file naming configuration X
                            // on a system without X logs a message, adds X backed by a(), and conf
                            // uses X; a later entry naming X finds it and changes nothing.
                            factory.a(name, factory.a());
                            conf.d(name);
                        }
                    }
                }

            }
        });

        if(GraphMLIo.layoutEntryHandlerClass != null) {
            layoutEntryClass = GraphMLIo.layoutEntryHandlerClass;
        } else {
            layoutEntryClass = loadClass("c.e.b.a.l$a");
            GraphMLIo.layoutEntryHandlerClass = layoutEntryClass;
        }

        // Same rule as above for layout entries, using the c.j.bm factory.
        readerRegistry.a(layoutEntryClass, new c.e.b.a.l.a() {
            public void a(Node valueNode, c.j.bm conf, c.e.b.b.q context) {
                if(valueNode.getNodeType() == 1) {
                    String name = ((Element)valueNode).getAttribute("configuration");
                    if(name.length() > 0) {
                        c.j.bm.f factory = c.j.bm.f();
                        if(!factory.c().contains(name)) {
                            c.i.k.a((Object)("Configuration " + name + " not found, substituting default configuration"));
                            factory.a(name, factory.a());
                            conf.d(name);
                        }
                    }
                }

            }
        });

        if(GraphMLIo.portEntryHandlerClass != null) {
            portEntryClass = GraphMLIo.portEntryHandlerClass;
        } else {
            portEntryClass = loadClass("c.e.b.a.ax$a");
            GraphMLIo.portEntryHandlerClass = portEntryClass;
        }

        // Same rule for port configurations, using the gq factory and gq.a(name).
        readerRegistry.a(portEntryClass, new ax.a() {
            public void a(gq portConfig, Node valueNode, c.e.b.b.q context) {
                if(valueNode.getNodeType() == 1) {
                    String name = ((Element)valueNode).getAttribute("configuration");
                    if(name.length() > 0) {
                        gq.c_2 factory = gq.l();
                        if(!factory.b().contains(name)) {
                            c.i.k.a((Object)("Configuration " + name + " not found, substituting default configuration"));
                            factory.a(name, factory.a());
                            portConfig.a(name);
                        }
                    }
                }

            }
        });

        if(GraphMLIo.nodeConfEntryHandlerClass != null) {
            nodeConfEntryClass = GraphMLIo.nodeConfEntryHandlerClass;
        } else {
            nodeConfEntryClass = loadClass("c.e.b.a.g$a");
            GraphMLIo.nodeConfEntryHandlerClass = nodeConfEntryClass;
        }

        // Same rule for node configurations, using the kd.b factory from c.j.be.z().
        readerRegistry.a(nodeConfEntryClass, new c.e.b.a.g.a() {
            public void a(c.j.be nodeConf, Node valueNode, c.e.b.b.q context) {
                if(valueNode.getNodeType() == 1) {
                    String name = ((Element)valueNode).getAttribute("configuration");
                    if(name.length() > 0) {
                        kd.b factory = c.j.be.z();
                        if(!factory.b().contains(name)) {
                            c.i.k.a((Object)("Configuration " + name + " not found, substituting default configuration"));
                            factory.a(name, factory.a());
                            nodeConf.b(name);
                        }
                    }
                }

            }
        });

        if(GraphMLIo.graphConfEntryHandlerClass != null) {
            graphConfEntryClass = GraphMLIo.graphConfEntryHandlerClass;
        } else {
            graphConfEntryClass = loadClass("c.e.b.a.at$a");
            GraphMLIo.graphConfEntryHandlerClass = graphConfEntryClass;
        }

        // Same rule for graph configurations, using the kd.b factory from gp.e().
        readerRegistry.a(graphConfEntryClass, new at.a() {
            public void a(gp graphConf, Node valueNode, c.e.b.b.q context) {
                if(valueNode.getNodeType() == 1) {
                    String name = ((Element)valueNode).getAttribute("configuration");
                    if(name.length() > 0) {
                        kd.b factory = gp.e();
                        if(!factory.b().contains(name)) {
                            c.i.k.a((Object)("Configuration " + name + " not found, substituting default configuration"));
                            factory.a(name, factory.a());
                            graphConf.b(name);
                        }
                    }
                }

            }
        });

        if(GraphMLIo.nameEncoderClass != null) {
            encoderClass = GraphMLIo.nameEncoderClass;
        } else {
            encoderClass = loadClass("c.e.b.aw");
            GraphMLIo.nameEncoderClass = encoderClass;
        }

        // Registered under the same c.e.b.aw key as on the writing side, so names written with
        // c.e.s.a are read with c.e.s.d.
        readerRegistry.a(encoderClass, new GraphMLIo.NameEncoder());
    }

    protected void a(c.c.j graph, c.e.b.d.l writerRegistry) {
        super.a(graph, writerRegistry);
        // Marks each node for which c.j.a.r yields a manager: folder when hm.l(n) holds, group
        // when hm.m(n) holds.
        writerRegistry.c().a(new aa() {
            public void c(x context) {
                c.j.a.r hm = c.j.a.r.a(context.a().f());
                if(hm != null) {
                    Object node = context.a().b();
                    if(node instanceof c.c.r) {
                        c.c.r n = (c.c.r)node;
                        // Unless c.e.b.a.b.g is set the method returns after writing folder, so a
                        // node that passes both checks is written as a folder only.
                        if(hm.l(n)) {
                            context.a().e().c("yfiles.foldertype", "folder");
                            if(!c.e.b.a.b.g) {
                                return;
                            }
                        }

                        if(hm.m(n)) {
                            context.a().e().c("yfiles.foldertype", "group");
                        }
                    }
                }

            }
        });
        Class extensionClass;

        if(GraphMLIo.writerExtensionClass != null) {
            extensionClass = GraphMLIo.writerExtensionClass;
        } else {
            extensionClass = GraphMLIo.loadClass("c.e.b.d.q");
            GraphMLIo.writerExtensionClass = extensionClass;
        }

        // Registers a new az under the c.e.b.d.q key for every write.
        writerRegistry.a(extensionClass, new az());
    }

    protected void a(c.c.j graph, c.e.b.b.s readerRegistry) {
        super.a(graph, readerRegistry);
        readerRegistry.c().a(new z() {
            // Turns the folder-type attribute back into a creation property; an absent attribute
            // reads as an empty string and sets neither flag.
            public void d(w ctx) {
                c.e.b.b.f map = (c.e.b.b.f)ctx.a().a(GraphMLIo.creationPropertiesClass != null?GraphMLIo.creationPropertiesClass:(GraphMLIo.creationPropertiesClass = GraphMLIo.loadClass("c.e.b.b.f")));
                if(map != null) {
                    String type = ctx.b().getAttribute("yfiles.foldertype");
                    // Folder is checked first, matching the writer's precedence, so the two flags
                    // are not both set for one attribute value.
                    if("folder".equals(type)) {
                        map.put("y.io.graphml.input.CreationPropertyKeys.IS_FOLDER_NODE", Boolean.TRUE);
                        if(!c.e.b.a.b.g) {
                            return;
                        }
                    }

                    if("group".equals(type)) {
                        map.put("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE", Boolean.TRUE);
                    }
                }

            }

            // Attaches the ports collected under NODE_PORTS to the created node; nothing happens
            // when the graph is not a c.j.bo, no property map exists, or the collection is missing
            // or empty.
            public void e(w ctx) {
                boolean flag = c.e.b.a.b.g;
                c.e.b.b.q context = ctx.a();
                if(context.e() instanceof c.j.bo) {
                    c.e.b.b.f map = (c.e.b.b.f)context.a(GraphMLIo.creationPropertiesClass != null?GraphMLIo.creationPropertiesClass:(GraphMLIo.creationPropertiesClass = GraphMLIo.loadClass("c.e.b.b.f")));
                    if(map != null) {
                        Object ports = map.get("y.io.graphml.input.CreationPropertyKeys.NODE_PORTS");
                        if(ports instanceof Collection) {
                            Collection col = (Collection)ports;
                            if(!col.isEmpty()) {
                                c.j.bo nodeRealizer = (c.j.bo)context.e();
                                c.c.r info = (c.c.r)context.c();
                                Iterator it = col.iterator();

                                while(it.hasNext()) {
                                    Object object = it.next();
                                    // Every element of the collection must be a gq, otherwise this
                                    // cast fails.
                                    gq portInfo = (gq)object;
                                    // Only ports whose b() is still null are added, so a port
                                    // already bound elsewhere is skipped.
                                    if(portInfo.b() == null) {
                                        nodeRealizer.l(info).a(portInfo);
                                        if(flag) {
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }

            // Binds the SOURCE_PORT and TARGET_PORT creation properties to the created edge,
            // either directly or through the hierarchy manager's per-edge data.
            public void g(w ctx) {
                boolean flag = c.e.b.a.b.g;
                c.e.b.b.q context = ctx.a();
                if(context.e() instanceof c.j.bo) {
                    c.e.b.b.f map = (c.e.b.b.f)context.a(GraphMLIo.creationPropertiesClass != null?GraphMLIo.creationPropertiesClass:(GraphMLIo.creationPropertiesClass = GraphMLIo.loadClass("c.e.b.b.f")));
                    if(map != null) {
                        c.j.bo nodeRealizer = (c.j.bo)context.e();
                        c.c.f edge = (c.c.f)context.c();
                        c.j.a.r hm = nodeRealizer.H();
                        Object sourcePort = map.get("y.io.graphml.input.CreationPropertyKeys.SOURCE_PORT");
                        if(sourcePort instanceof gq) {
                            // Direct binding happens when there is no hierarchy manager,
                            // hm.e(edge) is false, or hm.b(edge) equals edge.c(); otherwise the
                            // port goes into the map below. Example: with hm present, hm.e(edge)
                            // true and hm.b(edge) differing from edge.c(), the port is stored
                            // under key hm.b(edge).
                            boolean attachDirectly = hm == null || !hm.e(edge) || hm.b(edge) == edge.c();
                            if(attachDirectly) {
                                ((gq)sourcePort).a(nodeRealizer.k(edge));
                            }

                            if(!attachDirectly || flag) {
                                // The map is created on first use and kept in hm.d(edge) under the
                                // SOURCE_PORT key, so several ports for one edge share it, keyed
                                // by hm.b(edge).
                                Map portMap = (Map)hm.d(edge).a("HierarchyManager.InterEdgeData.SOURCE_PORT");
                                if(portMap == null) {
                                    portMap = new HashMap();
                                    hm.d(edge).a("HierarchyManager.InterEdgeData.SOURCE_PORT", portMap);
                                }

                                portMap.put(hm.b(edge), sourcePort);
                            }
                        }

                        Object targetPort = map.get("y.io.graphml.input.CreationPropertyKeys.TARGET_PORT");
                        if(targetPort instanceof gq) {
                            // Target side of the same rule, comparing hm.c(edge) with edge.d() and
                            // storing in the TARGET_PORT map keyed by hm.c(edge).
                            boolean attachDirectly = hm == null || !hm.e(edge) || hm.c(edge) == edge.d();
                            if(attachDirectly) {
                                ((gq)targetPort).c(nodeRealizer.k(edge));
                            }

                            if(!attachDirectly || flag) {
                                Map portMap = (Map)hm.d(edge).a("HierarchyManager.InterEdgeData.TARGET_PORT");
                                if(portMap == null) {
                                    portMap = new HashMap();
                                    hm.d(edge).a("HierarchyManager.InterEdgeData.TARGET_PORT", portMap);
                                }

                                portMap.put(hm.c(edge), targetPort);
                            }
                        }

                    }
                }
            }
        });
    }

    /**
     * Non-c.j.bo graphs use the base choice; a c.j.bo graph gets an aq when c.j.a.r.a finds a
     * manager for it and a c.e.b.a.o otherwise.
     */
    protected c.e.b.b.n a(c.e.b.b.s readerRegistry, c.c.j graph) {
        if(!(graph instanceof c.j.bo)) {
            return super.a(readerRegistry, graph);
        } else {
            return c.j.a.r.a(graph) != null?new aq():new c.e.b.a.o();
        }
    }

    /**
     * Adds fourteen node serializers; since each add goes to the front, lookup order is the
     * reverse of this list, bd first and bs last.
     */
    protected void registerSerializers() {
        this.addSerializer(new bs());
        this.addSerializer(new c.e.b.a.m());
        this.addSerializer(new ap());
        this.addSerializer(new c.e.b.a.n());
        this.addSerializer(new bj());
        this.addSerializer(new bi());
        this.addSerializer(new as());
        this.addSerializer(new bq());
        this.addSerializer(new c.e.b.a.e());
        this.addSerializer(new c.e.b.a.f());
        this.addSerializer(new br());
        this.addSerializer(new bk());
        this.addSerializer(new c.e.b.a.l());
        this.addSerializer(new bd());
    }

    /**
     * Makes writing tolerant by default: ImageSerializer checks this key and logs instead of
     * throwing.
     */
    protected void c(c.c.j graph, c.e.b.d.l writerRegistry) {
        super.c(graph, writerRegistry);
        writerRegistry.a("y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS", Boolean.TRUE);
    }

    /**
     * Makes reading tolerant by default; ImageDeserializer checks IGNORE_RESOURCE_ERRORS and
     * returns null for an unreadable image instead of throwing.
     */
    protected void f(c.c.j graph, c.e.b.b.s readerRegistry) {
        super.f(graph, readerRegistry);
        readerRegistry.a("y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS", Boolean.TRUE);
        readerRegistry.a("y.io.graphml.input.DeserializationProperties.IGNORE_RESOURCE_ERRORS", Boolean.TRUE);
        readerRegistry.a("y.io.graphml.graph2d.PostprocessorInputHandler.IGNORE_POSTPROCESSOR_ERRORS", Boolean.TRUE);
    }

    /**
     * Null is rejected with IllegalArgumentException; a duplicate is not detected and is simply
     * added again.
     */
    public void addSerializer(bc serializer) {
        try {
            if (serializer == null) {
                throw new IllegalArgumentException("serializer may not be null");
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        // Inserting at index 0 gives the newest serializer priority over all earlier ones in the
        // node realizer search.
        this.serializers.add(0, serializer);
    }

    /**
     * Same contract as addSerializer for the edge serializer list: null rejected, newest first.
     */
    public void addEdgeSerializer(c.e.b.a.i edgeDataSerializer) {
        try {
            if (edgeDataSerializer == null) {
                throw new IllegalArgumentException("serializer may not be null");
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        this.graphSerializers.add(0, edgeDataSerializer);
    }

    /**
     * List.remove drops only the first equal occurrence, so a serializer added twice needs two
     * calls, and one not in the list is ignored.
     */
    public void removeSerializer(bc serializer) {
        this.serializers.remove(serializer);
    }

    public void removeEdgeSerializer(c.e.b.a.i edgeDataSerializer) {
        this.graphSerializers.remove(edgeDataSerializer);
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so callers building
     * registry keys need no throws clause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Return the live lists, not copies, for the anonymous writers, so serializers added or
     * removed later affect writes that run afterwards.
     */
    static List getSerializers(GraphMLIo handler) {
        return handler.serializers;
    }

    static List getGraphSerializers(GraphMLIo handler) {
        return handler.graphSerializers;
    }
}
