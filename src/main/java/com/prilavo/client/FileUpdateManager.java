/*
 * Keeps a local data folder in step with a signed remote catalog. It fetches the manifest and
 * checks its RSA signature, then compares each listed file with the disk, either by a stored size,
 * modified time and hash record or by full SHA-256. Changed content is downloaded once per hash,
 * in parallel, into a cache folder, and each file is then installed through a temp copy and an
 * atomic move. A pending.json written before installing lets the next run finish an interrupted
 * install in recovery mode. state.json holds the last envelope and per-file records. Overall
 * progress rises monotonically through about 0–400 for checking, 400–800 for downloading, 800–950
 * for installing and 950–990 for finalizing.
 */
package com.prilavo.client;

import android.util.AtomicFile;
import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FileUpdateManager {
 /**
  * Chunk size for hashing and copying, 128 KiB.
  */
 private static final int BUFFER=128*1024;
 /**
  * Cap on the manifest response, enforced by readLimited while reading; 24 MiB.
  */
 private static final int MAX_MANIFEST=24*1024*1024;
 static final String BASE_URL="https://203.0.113.10:8080/data/";
 /**
  * Pool sizes passed to parallel, which uses the smaller of this and the item count.
  */
 static final int CHECK_WORKERS=2,DOWNLOAD_WORKERS=3;

 /**
  * Source of response streams; when null, the constructor uses openHttp. Callers close the stream
  * they get.
  */
 public interface Transport{InputStream open(URL url)throws IOException;}
 /**
  * OFFLINE is returned only when the manifest cannot be read, the current data is usable and
  * strict is off.
  */
 public enum Result{UP_TO_DATE,DATA_UPDATED,STORE_UPDATE_REQUIRED,OFFLINE}
 public enum Phase{CATALOG,CHECKING,DOWNLOADING,INSTALLING,RECOVERING,FINALIZING}

 /**
  * Verified content of a signed payload: data version, minimum app version, and entries in payload
  * order.
  */
 public static final class Catalog{
  final String version;final int minimum;final List<Entry>entries;
  public Catalog(String version,int minimum,List<Entry>entries){this.version=version;this.minimum=minimum;this.entries=entries;}
 }

 /**
  * path is root-relative with '/' separators, hash is 64 lowercase hex digits, and size lies in
  * 0..Integer.MAX_VALUE; verify enforces all three.
  */
 public static final class Entry{
  final String path;final String hash;final long size;
  public Entry(String path,String hash,long size){this.path=path;this.hash=hash;this.size=size;}
 }

 public static final class Progress{
  final Phase phase;final String detail;final long completed,total;final int action,overall;
  public Progress(Phase phase,String detail,long completed,long total,int overall){
   this.phase=phase;this.detail=detail;this.completed=completed;this.total=total;
   // Per-mille of the current action: a negative total means indeterminate (-1), a zero total
   // counts as done (1000), and otherwise the value is clamped, e.g. 30 of 120 gives 250.
   this.action=total<0?-1:(total==0?1000:
    (int)Math.max(0.0,Math.min(1000.0,completed*1000.0/total)));this.overall=overall;
  }
 }

 /**
  * Adds onProgress to the inherited callbacks; this class also calls onStage, onDownload and
  * isDataUsable.
  */
 public interface Listener extends IncrementalUpdateManager.Listener{
  void onProgress(Progress progress);
 }

 private final File root,cache,stateRoot;private final URL base;private final String publicKey,authorization;
 private final int appVersion;private final Listener listener;private final Transport transport;
 /**
  * Highest overall value reported in the current run; it is reset by run and only raised by
  * report.
  */
 private int overallProgress;

 public FileUpdateManager(File root,File stateRoot,String publicKey,String authorization,int appVersion,
  Listener listener)throws IOException{
  // Uses BASE_URL and the built-in HTTP transport.
  this(root,stateRoot,new URL(BASE_URL),publicKey,authorization,appVersion,listener,null);
 }

 public FileUpdateManager(File root,File stateRoot,URL base,String publicKey,String authorization,int appVersion,
  Listener listener,Transport transport)throws IOException{
  // root is canonicalized so that resolve's prefix check compares canonical paths. cache holds
  // downloads named by their hash.
  this.root=root.getCanonicalFile();this.stateRoot=stateRoot;this.cache=new File(stateRoot,"objects");this.base=base;
  this.publicKey=publicKey;this.authorization=authorization;this.appVersion=appVersion;
  this.listener=listener;this.transport=transport==null?this::openHttp:transport;
  // Both folders are created up front, and the constructor throws IOException if either cannot be
  // made.
  ensure(stateRoot);ensure(this.cache);
 }

 /**
  * dataUsable decides whether a failed manifest fetch may end as OFFLINE. strict forces full
  * hashing instead of trusting stored records.
  */
 public Result run(boolean dataUsable,boolean strict)throws Exception{
  overallProgress=0;
  AtomicFile pendingFile=new AtomicFile(new File(stateRoot,"pending.json"));
  // AtomicFile keeps a .bak copy while writing, so either file existing means an install began and
  // did not reach the end of apply.
  if(pendingFile.getBaseFile().exists()||new File(stateRoot,"pending.json.bak").exists()){
   listener.onStage("Recuperando actualizacion...","Completando archivos verificados");
   report(Phase.RECOVERING,"Completando archivos verificados",0,-1,0);
   // The pending envelope is verified again before use, and the run stops early if it needs a
   // newer app.
   JSONObject pending=readJson(pendingFile);Catalog pendingCatalog=verify(pending);
   if(pendingCatalog.minimum>appVersion)return Result.STORE_UPDATE_REQUIRED;
   // Recovery passes an empty ready set, so every entry is checked and missing cached objects are
   // downloaded again. dataUsable is then re-read because the folder changed.
   JSONObject state=loadState();apply(pendingCatalog,pending,state,true,Collections.emptySet());dataUsable=listener.isDataUsable(root);
  }
  // State is loaded again because a recovery apply rewrites state.json.
  JSONObject state=loadState();listener.onStage("Buscando actualizaciones...","Catalogo de archivos");
  report(Phase.CATALOG,"Catalogo de archivos",0,-1,overallProgress);
  JSONObject envelope;
  // The name resolves against base by URL rules, replacing the last path segment, so a base ending
  // in '/' keeps it inside that folder. Any IOException here, including the size cap, yields
  // OFFLINE only when data is usable and not strict; otherwise it propagates.
  try(InputStream in=transport.open(new URL(base,"manifest.json"))){
   envelope=new JSONObject(new String(readLimited(in,MAX_MANIFEST),StandardCharsets.UTF_8));
  }catch(IOException e){if(dataUsable&&!strict)return Result.OFFLINE;throw e;}
  Catalog catalog=verify(envelope);if(catalog.minimum>appVersion)return Result.STORE_UPDATE_REQUIRED;
  JSONObject records=state.optJSONObject("records");ArrayList<Entry>changed=new ArrayList<>();
  // Set when the record count differs from the entry count or any entry lacks a valid record.
  // Either case prevents an UP_TO_DATE exit, so state gets rewritten. It is a one-element array so
  // the callback can change it.
  HashSet<String>ready=new HashSet<>();boolean[]registerAll={records==null||records.length()!=catalog.entries.size()};
  int[]checked={0};int checkStart=overallProgress;report(Phase.CHECKING,"",0,catalog.entries.size(),checkStart);
  parallel(catalog.entries,CHECK_WORKERS,entry->{
   // Records are keyed by lowercase path.
   checkCancelled();File file=resolve(root,entry.path);JSONObject record=records==null?null:records.optJSONObject(entry.path.toLowerCase(Locale.ROOT));
   // A record vouches for a file only when the disk length, stored size, stored modified time and
   // stored hash all agree with the entry.
   boolean recorded=record!=null&&file.isFile()&&
    file.length()==entry.size&&record.optLong("size",-1)==entry.size&&
    record.optLong("modified",-1)==file.lastModified()&&entry.hash.equals(record.optString("sha256"));
   // Outside strict mode a vouched file is accepted without hashing; otherwise the whole file is
   // hashed.
   boolean matches=(!strict&&recorded)||matches(file,entry);return new CheckedEntry(entry,recorded,matches);
  },checkedEntry->{
   // parallel runs this callback on the calling thread, so ready, changed and the counters need no
   // locking.
   registerAll[0]|=!checkedEntry.recorded;
   if(checkedEntry.matches)ready.add(checkedEntry.entry.path);else changed.add(checkedEntry.entry);
   // Stage text is refreshed every 100 entries and on the last one.
   int done=++checked[0];if(done%100==0||done==catalog.entries.size())
    listener.onStage("Comparando archivos...",done+" / "+catalog.entries.size());
   // Overall moves from checkStart toward 400, e.g. with checkStart 0, 250 of 1000 done gives 100.
   report(Phase.CHECKING,checkedEntry.entry.path,done,catalog.entries.size(),
    (double)(400-checkStart)*done/catalog.entries.size()+checkStart);
  });
  JSONObject storedEnvelope=state.optJSONObject("envelope");
  // Metadata counts as changed when the version differs, no envelope was stored, or the payload or
  // signature text differs.
  boolean metadataChanged=!catalog.version.equals(state.optString("version"))||storedEnvelope==null||
   !envelope.getString("payload").equals(storedEnvelope.optString("payload"))||
   !envelope.getString("signature").equals(storedEnvelope.optString("signature"));
  // Even with nothing to do, the listener must still accept the folder, or the run fails.
  if(changed.isEmpty()&&!metadataChanged&&!registerAll[0]){
   if(!listener.isDataUsable(root))throw new IOException("Data incompleta despues de comprobar");return Result.UP_TO_DATE;
  }
  // Entries sharing a hash are downloaded once. total is the sum of unique sizes, and addExact
  // throws ArithmeticException on overflow. needed adds an 8 MiB margin.
  Map<String,Entry>unique=new LinkedHashMap<>();for(Entry e:changed)unique.putIfAbsent(e.hash,e);long total=0;
  for(Entry e:unique.values())total=Math.addExact(total,e.size);long needed=Math.addExact(total,8L*1024*1024);
  // root needs room for the largest single temp copy plus a margin, because apply installs one
  // file at a time. For example, 100 MiB unique and a 40 MiB largest file need 108 MiB in
  // stateRoot and 48 MiB in root.
  long largest=0;for(Entry e:changed)largest=Math.max(largest,e.size);
  ensure(root);if(stateRoot.getUsableSpace()<needed||root.getUsableSpace()<largest+8L*1024*1024)
   throw new IOException("Espacio insuficiente para preparar la actualizacion");
  DownloadTotals totals=new DownloadTotals(total);
  // One work item per unique hash, run on up to DOWNLOAD_WORKERS threads.
  parallel(new ArrayList<>(unique.values()),DOWNLOAD_WORKERS,new FileUpdateTask(this,totals),new CompletionCallback());
  // pending.json is written before installing so that a failure inside apply is finished by the
  // next run's recovery branch.
  checkCancelled();boolean installed=!changed.isEmpty()||metadataChanged;writeJson(pendingFile,envelope);
  // Entries in ready are already known to match, so apply skips them without hashing.
  apply(catalog,envelope,state,false,ready);return installed?Result.DATA_UPDATED:Result.UP_TO_DATE;
 }

 /**
  * Aggregates bytes across concurrent downloads; update is synchronized because workers call it in
  * parallel.
  */
 public final class DownloadTotals{
  private final long total;private long received;private final Map<String,Long>byHash=new HashMap<>();
  public DownloadTotals(long total){this.total=total;}

  public synchronized void update(Entry entry,long value){
   // Keeps the highest value seen per hash, so a retry that restarts at 0 does not shrink
   // received. For example, a hash at 500 then reset to 0 stays at 500 and adds nothing.
   long previous=byHash.getOrDefault(entry.hash,0L),current=Math.max(previous,value);
   byHash.put(entry.hash,current);received+=current-previous;listener.onStage("Descargando archivos...",entry.path);
   // Overall maps received bytes onto 400..800; a zero total goes straight to 800.
   listener.onDownload(received,total);report(Phase.DOWNLOADING,entry.path,value,entry.size,
    400.0+(total==0?400.0:received*400.0/total));
  }
 }

 /**
  * Static bridge into the private prepare that returns the entry itself as the work result.
  */
 static Object prepareEntry(FileUpdateManager manager,DownloadTotals totals,Entry entry){
  manager.prepare(entry,new FileUpdateTask(totals,entry));return entry;
 }
 static void updateTotals(DownloadTotals totals,Entry entry,long received){totals.update(entry,received);}
 /**
  * Feeds the first count bytes of the buffer into the digest, then reports the cumulative copied
  * count.
  */
 static void updateDigest(MessageDigest digest,DownloadProgress progress,byte[]buffer,int count,long copied){
  digest.update(buffer,0,count);progress.update(copied);
 }
 static void discardEntry(Entry entry){}

 public interface DownloadProgress{void update(long received);}
 public interface CopyProgress{void update(byte[]buffer,int count,long total);}
 /**
  * Per-item function run by parallel on a worker thread.
  */
 public interface Work<Input,Output>{Output run(Input input)throws IOException,NoSuchAlgorithmException;}
 /**
  * Receives each result on the thread that called parallel.
  */
 public interface Completed<Value>{void accept(Value value);}

 /**
  * recorded means the state record vouched for the file, and matches means the file on disk is
  * current.
  */
 public static final class CheckedEntry{
  final Entry entry;final boolean recorded,matches;
  public CheckedEntry(Entry entry,boolean recorded,boolean matches){
   this.entry=entry;this.recorded=recorded;this.matches=matches;
  }
 }

 /**
  * Decodes, size-checks and signature-checks the payload, then validates every field before
  * building a Catalog; any failure throws.
  */
 public Catalog verify(JSONObject envelope)throws IOException,InvalidKeyException,NoSuchAlgorithmException,SignatureException,
  InvalidKeySpecException,JSONException{
  byte[] payload=Base64.decode(envelope.getString("payload"),Base64.DEFAULT);
  // The decoded payload is capped at 16 MiB before the signature is checked.
  if(payload.length>16*1024*1024)throw new IOException("Catalogo demasiado grande");
  Signature signature=Signature.getInstance("SHA256withRSA");
  // The public key is base64 X.509 SubjectPublicKeyInfo.
  signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
   new X509EncodedKeySpec(Base64.decode(publicKey,Base64.DEFAULT))));
  // The signature covers the raw decoded payload bytes.
  signature.update(payload);if(!signature.verify(Base64.decode(envelope.getString("signature"),Base64.DEFAULT)))
   throw new IOException("Firma del catalogo invalida");
  JSONObject json=new JSONObject(new String(payload,StandardCharsets.UTF_8));
  if(json.getInt("schemaVersion")!=2)throw new IOException("Formato de catalogo no admitido");
  String version=json.getString("dataVersion");int minimum=json.getInt("minimumAppVersion");
  // The version must be 1 to 80 characters and the minimum app version at least 1.
  if(version.isEmpty()||version.length()>80||minimum<1)throw new IOException("Version de catalogo invalida");
  // Between 1 and 100000 files are accepted.
  JSONArray files=json.getJSONArray("files");if(files.length()==0||files.length()>100_000)throw new IOException("Cantidad de archivos invalida");
  ArrayList<Entry>entries=new ArrayList<>();HashMap<String,String>names=new HashMap<>();HashMap<String,Long>sizes=new HashMap<>();
  HashSet<String>paths=new HashSet<>();
  for(int i=0;i<files.length();i++){
   JSONObject entry=files.getJSONObject(i);String path=entry.getString("path");validatePath(path);
   // Walks every prefix, e.g. "a/B/c" checks "a", "a/B" and "a/B/c". names remembers the first
   // spelling of each lowercase prefix, so "A/b" elsewhere throws. A prefix that is already a
   // listed file throws too.
   String parent="";for(String segment:path.split("/")){String value=parent.isEmpty()?segment:parent+"/"+segment;String key=value.toLowerCase(Locale.ROOT);
    String old=names.put(key,value);if(old!=null&&!old.equals(value))throw new IOException("Colision de mayusculas en catalogo");
    if(!value.equals(path)&&paths.contains(key))throw new IOException("Colision archivo/carpeta");parent=value;}
   // Duplicates are detected case-insensitively.
   if(!paths.add(path.toLowerCase(Locale.ROOT)))throw new IOException("Archivo duplicado");String hash=entry.getString("sha256");long size=entry.getLong("size");
   if(!hash.matches("[0-9a-f]{64}")||size<0||size>Integer.MAX_VALUE)throw new IOException("Hash o tamano invalido");
   // A shared hash must carry one size, because downloads and cache objects are shared by hash.
   Long oldSize=sizes.putIfAbsent(hash,size);if(oldSize!=null&&oldSize!=size)throw new IOException("Tamano inconsistente para el mismo hash");entries.add(new Entry(path,hash,size));
  }
  // The first pass only catches a file listed before a path that uses it as a folder. This pass
  // catches the reverse order, e.g. "a/b" then "a".
  for(String path:paths)for(int slash=path.indexOf('/');slash>=0;slash=path.indexOf('/',slash+1))
   if(paths.contains(path.substring(0,slash)))throw new IOException("Colision archivo/carpeta");
  return new Catalog(version,minimum,entries);
 }

 @SneakyThrows
 private void prepare(Entry entry,DownloadProgress progress){
  checkCancelled();File verified=new File(cache,entry.hash);
  // Cached content counts as fully received.
  if(matches(verified,entry)){progress.update(entry.size);return;}IOException last=null;
  for(int attempt=0;attempt<3;attempt++){
   checkCancelled();File part=new File(cache,entry.hash+".part");
   // The finally deletes the .part file on every attempt; after a successful rename it no longer
   // exists. An IOException triggers another attempt unless the thread was interrupted, and after
   // three failures the last error is thrown.
   try{
    // Each attempt reports 0 first; DownloadTotals keeps the per-hash maximum, so overall does not
    // fall.
    progress.update(0);MessageDigest digest=MessageDigest.getInstance("SHA-256");
    try(InputStream in=transport.open(new URL(base,"objects/"+entry.hash));
     FileOutputStream out=new FileOutputStream(part)){
     // copy rejects any stream that is longer or shorter than the declared size, and the data is
     // synced before the hash is compared.
     copy(in,out,entry.size,new FileUpdateTask(digest,progress));out.getFD().sync();
    }
    if(!hex(digest.digest()).equals(entry.hash))throw new IOException("SHA-256 incorrecto: "+entry.path);
    // The old object is removed first so the rename has a free target.
    if(verified.exists()&&!verified.delete())throw new IOException("No se pudo reemplazar temporal");
    if(!part.renameTo(verified))throw new IOException("No se pudo confirmar descarga");
    progress.update(entry.size);return;
   }catch(IOException e){last=e;checkCancelled();}finally{part.delete();}
  }throw last;
 }

 private void prepare(Entry entry,long offset,long total,boolean recovery){
  // Used in recovery; reports bytes against offset and total for this single entry.
  prepare(entry,received->{listener.onDownload(offset+received,total);reportDownload(entry,received,offset,total,recovery);});
 }

 // Overall progress is clamped to 0..990 and never goes backwards.
 private synchronized void report(Phase phase,String detail,long completed,long total,double overall){
  // For example, with current 500, a request for 450 stays 500 and a request for 1200 gives 990.
  int value=overallProgress=Math.max(overallProgress,(int)Math.max(0.0,Math.min(990.0,overall)));
  listener.onProgress(new Progress(phase,detail,completed,total,value));
 }

 private void reportDownload(Entry entry,long received,long offset,long total,boolean recovery){
  // In recovery the overall value holds still. Otherwise it is 400 plus
  // (offset+received)*400/total.
  double overall=recovery?overallProgress:(total==0?400.0:((double)offset+received)*400.0/total)+400.0;
  report(Phase.DOWNLOADING,entry.path,received,entry.size,overall);
 }

 /**
  * Installs entries that do not match, removes files dropped since the previous catalog, has the
  * listener confirm the folder, then writes state, deletes pending.json and clears cached files.
  */
 private void apply(Catalog catalog,JSONObject envelope,JSONObject state,boolean recovery,
  Set<String>ready)throws IOException,
  InvalidKeyException,NoSuchAlgorithmException,SignatureException,InvalidKeySpecException,JSONException{
  if(!root.isDirectory())ensure(root);
  // The install range starts at 0 in recovery and 800 otherwise. When every entry is ready, the
  // loop is skipped and progress jumps to 950.
  int verifiedPercent=recovery?0:800;Phase phase=recovery?Phase.RECOVERING:Phase.INSTALLING;
  if(!recovery&&ready.size()==catalog.entries.size())verifiedPercent=950;
  else report(phase,"",0,catalog.entries.size(),verifiedPercent);int done=0;
  for(Entry entry:verifiedPercent==950?Collections.<Entry>emptyList():catalog.entries){
   checkCancelled();File file=resolve(root,entry.path);
   if(!ready.contains(entry.path)&&!matches(file,entry)){
    File verified=new File(cache,entry.hash);
    if(!matches(verified,entry)){
     // A normal run has just downloaded every changed object, so only recovery downloads one here.
     if(!recovery)throw new IOException("Archivo temporal perdido; reinicia para recuperar");
     prepare(entry,0,entry.size,true);
    }
    ensure(file.getParentFile());listener.onStage("Instalando archivos...",entry.path);
    // The ".mu-update-" prefix is rejected by validatePath, so a temp file can never be a catalog
    // path.
    File temp=new File(file.getParentFile(),".mu-update-"+entry.hash+".tmp");
    // The temp file sits in the target folder so the move stays on one file system and can be
    // atomic.
    try(InputStream in=new FileInputStream(verified);FileOutputStream out=new FileOutputStream(temp)){
     copy(in,out,entry.size,null);out.getFD().sync();
    }catch(Throwable error){temp.delete();throw error;}
    try{
     Files.move(temp.toPath(),file.toPath(),StandardCopyOption.ATOMIC_MOVE,
      StandardCopyOption.REPLACE_EXISTING);
    }catch(Throwable error){temp.delete();throw error;}
    // The installed file is hashed again after the move.
    if(!matches(file,entry))throw new IOException("Error verificando archivo instalado: "+entry.path);
   }report(phase,entry.path,++done,catalog.entries.size(),
    verifiedPercent+done*150.0/catalog.entries.size());
  }
  // Finalizing spans 150..200 in recovery and 950..990 otherwise.
  int finalBase=recovery?150:950,finalRange=recovery?50:40;
  report(Phase.FINALIZING,"Validando datos",0,-1,finalBase);
  // Files listed only in the previous catalog, compared case-insensitively, are deleted only while
  // they still match their old content, so changed local files are left in place.
  if(state.has("envelope")){Catalog previous=verify(state.getJSONObject("envelope"));
   HashSet<String>current=new HashSet<>();
   for(Entry entry:catalog.entries)current.add(entry.path.toLowerCase(Locale.ROOT));
   for(Entry entry:previous.entries)if(!current.contains(entry.path.toLowerCase(Locale.ROOT))){
    File file=resolve(root,entry.path);if(matches(file,entry)&&!file.delete())
     throw new IOException("No se pudo retirar archivo administrado: "+entry.path);
   }}
  if(!listener.isDataUsable(root))throw new IOException("Data incompleta despues de actualizar");
  // Remember size, time and hash of every file so later checks can skip hashing.
  JSONObject records=new JSONObject();int registered=0;
  // The modified time is read after installing, so later non-strict checks can match it.
  for(Entry entry:catalog.entries){File file=resolve(root,entry.path);records.put(entry.path.toLowerCase(Locale.ROOT),new JSONObject().put("size",entry.size).put("modified",file.lastModified()).put("sha256",entry.hash));
   report(Phase.FINALIZING,"Guardando comprobacion",++registered,catalog.entries.size(),
    finalBase+(double)finalRange*registered/catalog.entries.size());}
  // root is stored so that loadState refuses state written for another folder.
  JSONObject newState=new JSONObject().put("root",root.getPath()).put("version",catalog.version)
   .put("envelope",envelope).put("records",records);writeJson(new AtomicFile(new File(stateRoot,"state.json")),newState);
  // pending.json is removed only after state.json is written, so a crash in between just repeats
  // recovery, where matching files are skipped. Only plain files in the cache are deleted.
  new AtomicFile(new File(stateRoot,"pending.json")).delete();File[]leftover=this.cache.listFiles();
  if(leftover!=null)for(File file:leftover)if(file.isFile())file.delete();
 }

 /**
  * Keeps at most workers tasks in flight and submits the next item as each one finishes. Results
  * arrive in completion order, not input order.
  */
 public static<Input,Output>void parallel(List<Input>items,int workers,Work<Input,Output>work,
  Completed<Output>completed)throws Exception{
  checkCancelled();if(items.isEmpty())return;int count=Math.min(workers,items.size());
  final ExecutorService executor=Executors.newFixedThreadPool(count);
  ExecutorCompletionService<Output>service=new ExecutorCompletionService<>(executor);
  HashSet<Future<Output>>active=new HashSet<>();Iterator<Input>iterator=items.iterator();
  try{
   // Each task first checks its worker thread's interrupt flag.
   for(int i=0;i<count;i++){Input next=iterator.next();active.add(service.submit(()->{checkCancelled();return work.run(next);}));}
   while(!active.isEmpty()){checkCancelled();Future<Output>done=service.take();active.remove(done);
    // A failed task surfaces here as an ExecutionException, which is unwrapped below.
    completed.accept(done.get());
    if(iterator.hasNext()){Input next=iterator.next();active.add(service.submit(()->{checkCancelled();return work.run(next);}));}
   }
  }catch(ExecutionException error){Throwable cause=error.getCause();if(cause instanceof Exception)throw(Exception)cause;
   if(cause instanceof Error)throw(Error)cause;throw new IOException("Fallo de actualizacion",cause);
  }catch(InterruptedException error){Thread.currentThread().interrupt();throw new IOException("Actualizacion cancelada",error);
  }finally{
   // Outstanding tasks are cancelled, and shutdownNow interrupts the workers.
   for(Future<?>unfinished:active)unfinished.cancel(true);executor.shutdownNow();
   // The caller's interrupt flag is cleared so that awaitTermination can wait, then restored once
   // every worker has stopped.
   boolean interrupted=Thread.interrupted();
   try{while(!executor.isTerminated()){try{executor.awaitTermination(1,TimeUnit.SECONDS);}catch(InterruptedException e){interrupted=true;}}}
   finally{if(interrupted)Thread.currentThread().interrupt();}
  }
 }
 /**
  * Cancellation means the current thread's interrupt flag is set, and it is reported as
  * IOException.
  */
 private static void checkCancelled()throws IOException{if(Thread.currentThread().isInterrupted())throw new IOException("Actualizacion cancelada");}
 private static boolean matches(File file,Entry entry)throws IOException,NoSuchAlgorithmException{
  // The length is checked first so that files of the wrong size are never hashed.
  if(!file.isFile()||file.length()!=entry.size)return false;MessageDigest digest=MessageDigest.getInstance("SHA-256");
  try(InputStream in=new BufferedInputStream(new FileInputStream(file),BUFFER)){byte[]buffer=new byte[BUFFER];int count;
   while((count=in.read(buffer))!=-1){checkCancelled();digest.update(buffer,0,count);}}
  return hex(digest.digest()).equals(entry.hash);}
 /**
  * Matches each segment case-insensitively against existing children, throwing if two siblings
  * match, and uses the catalog spelling for missing ones.
  */
 private static File resolve(File root,String relative)throws IOException{
  validatePath(relative);File current=root;for(String part:relative.split("/")){
   File found=null;File[]children=current.listFiles();
   if(children!=null)for(File child:children)if(child.getName().equalsIgnoreCase(part)){
    if(found!=null)throw new IOException("Colision de nombres locales");found=child;}
   current=found==null?new File(current,part):found;
   // A canonical path that differs from the absolute path reveals a symbolic link. The separator
   // suffix rejects both root itself and sibling folders sharing its prefix.
   if(!current.getCanonicalPath().equals(current.getAbsolutePath())||!current.getCanonicalPath().startsWith(root.getCanonicalPath()+File.separator))
    throw new IOException("Enlace o ruta fuera de Data");
  }return current;}
 public static void validatePath(String value)throws IOException{
  if(value.isEmpty()||value.length()>240||value.contains("\\"))throw new IOException("Ruta invalida");
  // Splitting with -1 keeps empty segments, so a leading, trailing or doubled '/' fails.
  for(String part:value.split("/",-1)){if(part.isEmpty()||part.equals(".")||part.equals("..")||
   part.startsWith(".mu-update-")||part.endsWith(".")||part.endsWith(" "))
    throw new IOException("Ruta invalida");for(int i=0;i<part.length();i++){char c=part.charAt(i);
   if(c<32||":*?\"<>|".indexOf(c)>=0)throw new IOException("Ruta invalida");}}}
 private JSONObject loadState()throws IOException,InvalidKeyException,NoSuchAlgorithmException,SignatureException,
  InvalidKeySpecException,JSONException{AtomicFile file=new AtomicFile(new File(stateRoot,"state.json"));
  // With no state file or backup, the result is an empty object, so there are no records and every
  // entry is hashed.
  if(!file.getBaseFile().exists()&&!new File(stateRoot,"state.json.bak").exists())return new JSONObject();
  JSONObject state=readJson(file);
  if(!root.getPath().equals(state.optString("root")))throw new IOException("Cambio de carpeta Data; se requiere revisar el estado local");
  // The stored envelope is verified again, so a state whose envelope fails verification is
  // rejected.
  verify(state.getJSONObject("envelope"));return state;}
 private static JSONObject readJson(AtomicFile file)throws IOException,JSONException{
  // State and pending files are capped at 64 MiB.
  try(InputStream in=file.openRead()){return new JSONObject(new String(readLimited(in,64*1024*1024),StandardCharsets.UTF_8));}}
 private static byte[] readLimited(InputStream in,int limit)throws IOException{ByteArrayOutputStream out=new ByteArrayOutputStream();
  // Throws as soon as the next chunk would pass the limit, e.g. limit 10, 8 bytes held and 4 more
  // read gives 12, which throws.
  byte[]buffer=new byte[8192];int count;while((count=in.read(buffer))!=-1){checkCancelled();if(out.size()+count>limit)throw new IOException("Respuesta demasiado grande");
   out.write(buffer,0,count);}return out.toByteArray();}
 /**
  * Requires exactly limit bytes, failing on both overrun and shortfall. progress may be null.
  */
 private static void copy(InputStream in,OutputStream out,long limit,CopyProgress progress)throws IOException{byte[]buffer=new byte[BUFFER];
  int count;long total=0;while((count=in.read(buffer))!=-1){checkCancelled();total+=count;if(total>limit)throw new IOException("Descarga mayor al tamano declarado");
   out.write(buffer,0,count);if(progress!=null)progress.update(buffer,count,total);}
  if(total!=limit)throw new IOException("Descarga incompleta");}
 private static void writeJson(AtomicFile file,JSONObject json)throws IOException{FileOutputStream out=null;
  // On failure, failWrite discards the partial write and the previous file stays.
  try{out=file.startWrite();out.write(json.toString().getBytes(StandardCharsets.UTF_8));file.finishWrite(out);}
  catch(IOException e){if(out!=null)file.failWrite(out);throw e;}}
 private static void ensure(File directory)throws IOException{if(!directory.isDirectory()&&!directory.mkdirs())
  throw new IOException("No se pudo crear directorio");}
 /**
  * value&255 avoids sign extension, so the byte -1 becomes "ff".
  */
 public static String hex(byte[]bytes){StringBuilder out=new StringBuilder();for(byte value:bytes)
  out.append(String.format(Locale.ROOT,"%02x",value&255));return out.toString();}

 private InputStream openHttp(URL url)throws IOException{
  // Only the base's protocol, host and port are allowed. getPort gives -1 when no port is written,
  // so an explicit default port does not match.
  if(!url.getProtocol().equals(base.getProtocol())||!url.getHost().equals(base.getHost())||url.getPort()!=base.getPort())
   throw new IOException("Origen de descarga no permitido");
  // The connection is instrumented with Firebase Performance; connect and read time out after 15 s
  // and 30 s.
  HttpURLConnection connection=(HttpURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());connection.setConnectTimeout(15000);
  // Redirects and caches are off, and identity encoding keeps the body byte-for-byte so it can
  // match the declared size and hash.
  connection.setReadTimeout(30000);connection.setInstanceFollowRedirects(false);connection.setUseCaches(false);
  connection.setRequestProperty("Accept-Encoding","identity");
  if(authorization!=null&&!authorization.isEmpty())
   connection.setRequestProperty("Authorization",authorization);
  try{
   int code=connection.getResponseCode();if(code!=200)throw new IOException("HTTP "+code+" al consultar recursos");
   // Closing the returned stream also disconnects the connection.
   return new FilterInputStream(connection.getInputStream()){@Override public void close()throws IOException{
    try{super.close();}finally{connection.disconnect();}}};
  }catch(IOException error){connection.disconnect();throw error;}
 }
}
