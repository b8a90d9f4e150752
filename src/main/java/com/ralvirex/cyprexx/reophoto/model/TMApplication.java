/*
 * Acts as the app-wide hub that owns the database managers, the logged-in field rep, the cached
 * settings and the job, task, photo and question the user has open. onCreate initializes
 * DataManager, builds the managers, restores login state when a field rep is stored, stores a
 * default Settings row when none exists, and then restores the saved current models. Every manager
 * getter except getDataManager re-runs DataManager.init and rebuilds its manager when the field is
 * null, which is how the managers come back after logout() nulls them all. The open job, task and
 * photo are held in memory and mirrored to storage through a CurrentModels record by
 * saveCurrentModels, onTerminate and the clear methods.
 */
package com.ralvirex.cyprexx.reophoto.model;

import android.app.Application;
import android.os.Environment;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.ralvirex.cyprexx.reophoto.database.DataManager;
import com.ralvirex.cyprexx.reophoto.database.FormManager;
import com.ralvirex.cyprexx.reophoto.database.JobManager;
import com.ralvirex.cyprexx.reophoto.database.NoteManager;
import com.ralvirex.cyprexx.reophoto.database.PhotoManager;
import com.ralvirex.cyprexx.reophoto.database.PhotoNoteManager;
import com.ralvirex.cyprexx.reophoto.database.QuestionManager;
import com.ralvirex.cyprexx.reophoto.database.SingleObjectManager;
import com.ralvirex.cyprexx.reophoto.database.TaskManager;
import com.ralvirex.cyprexx.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class TMApplication extends Application {

    /**
     * getJobUrl and the other URL helpers join APIBASE with one of the SLASH segments and a server
     * id.
     */
    public static final String APIBASE = "https://backend.example/api/v1";
    public static final String BASENOAPI = "https://backend.example";
    public static final String WEBSITE = "https://webapp.example";
    public static final String APIJOBS = "https://backend.example/api/v1/jobs";
    public static final String SLASHJOBS = "/jobs/";
    public static final String SLASHTASKS = "/tasks/";
    public static final String SLASHNOTES = "/notes/";
    public static final String SLASHIMAGES = "/images/";
    public static final String LOGIN_URL = "https://backend.example/api/v1/authenticate";
    public static final String ACTION_UPDATE = "update_received";
    public static final String ACTION_COMPLETE = "job_complete";
    public static final String ACTION_IMAGES = "processing_images";
    public static final String ACTION_IMAGE_COMPLETE = "image_process_complete";
    public static final String ACTION_STATUS = "status_update";
    public static final String ACTION_DATABASE_UPDATED = "database_updated";
    public static final String ACTION_SYNC = "sync_finished";
    public static final String ACTION_UNAUTHORIZED = "unauthorized";
    /**
     * isPro and isLite compare these account levels against FieldRep.getAuthLevel().
     */
    public static final int REOFREE = 101;
    public static final int REOLITE = 102;
    public static final int REOPRO = 103;
    public static final int REOGREEN = -10044621;
    public static final int REOYELLOW = -239;
    public static final int REORED = -3407838;
    public static final int REOBLUE = -16746565;
    public static final int BEFORE = 200;
    public static final int DURING = 201;
    public static final int AFTER = 202;
    public static final int PENDING = 301;
    public static final int COMPLETE = 303;
    public static final int ACCEPTED = 302;
    public static final int SERVERSUCCESS = -2;
    public static final int NOSERVERID = -1;
    public static final int WIDTH = 0;
    public static final int HEIGHT = 1;
    public static final int REO_PHOTO = 1001;
    public static final int RELIANT_FIELD_SERVICES = 1002;
    public static final int MORTGAGE_CONTRACTING_SERVICES = 1003;
    public static final int CYPREXX_CONNECT = 1004;

    private JobManager jobManager;
    private TaskManager taskManager;
    private DataManager dataManager;
    private PhotoManager photoManager;
    private NoteManager noteManager;
    private SingleObjectManager soManager;
    private FormManager formManager;
    private PhotoNoteManager photoNoteManager;
    private QuestionManager questionManager;
    private FieldRep fieldRep;
    /**
     * This cached copy of the rep's auth level starts as REOFREE, is overridden in onCreate when a
     * rep is stored, and is refreshed on every call to isPro or isLite.
     */
    private int accountLevel;
    private Job currentJob = null;
    private Task currentTask = null;
    private Photo currentPhoto = null;
    private Settings settings;
    private Question currentQuestion;
    /**
     * onCreate and isLoggedIn set this flag to true whenever a field rep is stored; only
     * setLoggedIn or logout set it to false.
     */
    private boolean loggedIn;
    private Header contentHeader;
    private Header authHeader;
    /**
     * Holds the CurrentModels record last read from or written to storage. It may be null, and
     * clearCurrentTask and clearCurrentPhoto fetch it from storage in that case.
     */
    private CurrentModels cm;
    /**
     * A value of 0 also means the files have not been counted yet; see getBakPhotoCount.
     */
    private int bakPhotoCount;
    private long bakPhotoSizeLimit;
    private String ccProblem;

    /**
     * The constructor only sets in-memory defaults; storage is first touched in onCreate.
     */
    public TMApplication() {
        cm = null;
        settings = null;
        accountLevel = REOFREE;
        loggedIn = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The managers are built only after DataManager.init has run, which is the same order
        // every lazy getter below follows.
        DataManager.init(this);
        this.photoManager = new PhotoManager(this);
        this.photoNoteManager = new PhotoNoteManager(this);
        this.noteManager = new NoteManager(this);
        this.jobManager = new JobManager(this);
        this.taskManager = new TaskManager(this);
        this.soManager = new SingleObjectManager(this);
        this.formManager = new FormManager(this);
        this.questionManager = new QuestionManager(this);

        // A stored field rep means an earlier login is still saved, so the login flag and account
        // level are restored from it.
        if(getSingleObjectManager().getFieldRep() != null){
            loggedIn = true;
            fieldRep = this.getFieldRep();
            accountLevel = fieldRep.getAuthLevel();
        }

        // This stores the default row on first use. The settings field is set only in this branch;
        // otherwise getSettings loads it lazily.
        if(getSingleObjectManager().getSettings() == null){
            settings = new Settings();
            getSingleObjectManager().addSettings(settings);
        }

        // This call runs last so the restored job, task and photo land in an application whose
        // managers already exist. It also clears the stored record after reading it.
        loadCurrentModels();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // A new snapshot is taken only when a job is open, so a task or photo with no job is not
        // recorded here. Without an open job, whatever cm already holds is what gets stored.
        if(getCurrentJob() != null) {
            cm = new CurrentModels(getCurrentJob());
            if(getCurrentTask() != null) {
                cm.setCurrentTask(getCurrentTask());
            }
            if(getCurrentPhoto() != null) {
                cm.setCurrentPhoto(getCurrentPhoto());
            }
        }
        getSingleObjectManager().addCurrentModels(cm);
    }

    public void setCurrentPhoto(Photo photo) {
        this.currentPhoto = photo;
    }
    public Photo getCurrentPhoto() {
        return this.currentPhoto;
    }
    public Question getCurrentQuestion(){
        return this.currentQuestion;
    }
    public void setCurrentQuestion(Question question){
        this.currentQuestion = question;
    }
    public Job getCurrentJob() {
        return this.currentJob;
    }
    public void setCurrentJob(Job job) {
        this.currentJob = job;
    }
    public Task getCurrentTask() {
        return this.currentTask;
    }
    public void setCurrentTask(Task task) {
        this.currentTask = task;
    }

    public DataManager getDataManager() {
        return DataManager.getInstance();
    }
    public PhotoManager getPhotoManager() {
        // When the field is null this re-runs DataManager.init before building the manager,
        // matching the order in onCreate. The same pattern repeats in the getters below.
        if (photoManager == null) {
            DataManager.init(this);
            photoManager = new PhotoManager(this);
            return photoManager;
        } else return photoManager;
    }
    public PhotoNoteManager getPhotoNoteManager(){
        if(photoNoteManager == null){
            DataManager.init(this);
            photoNoteManager = new PhotoNoteManager(this);
            return photoNoteManager;
        } else return photoNoteManager;
    }
    public NoteManager getNoteManager() {
        if(noteManager == null) {
            DataManager.init(this);
            noteManager = new NoteManager(this);
            return noteManager;
        } else return noteManager;
    }
    public JobManager getJobManager() {
        if (jobManager == null) {
            DataManager.init(this);
            jobManager = new JobManager(this);
            return jobManager;
        } else return jobManager;
    }
    public TaskManager getTaskManager() {
        if (taskManager == null) {
            DataManager.init(this);
            taskManager = new TaskManager(this);
            return taskManager;
        } else return taskManager;
    }
    public SingleObjectManager getSingleObjectManager() {
        if(soManager == null) {
            DataManager.init(this);
            soManager = new SingleObjectManager(this);
            return soManager;
        } else return soManager;
    }
    /**
     * A stored field rep forces the flag back to true even after setLoggedIn(false). Without a
     * rep, the last value set is returned.
     */
    public boolean isLoggedIn(){
        if(getFieldRep() != null) loggedIn = true;
        return loggedIn;
    }
    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
    /**
     * The lookup has three steps: the cached field, then the stored row, then a new default row
     * that is stored and read back. In that last case the method returns the object read from
     * storage, while the field keeps the object just built.
     */
    public Settings getSettings() {
        if(settings != null) return settings;
        else if (getSingleObjectManager().getSettings() != null) {
            settings = getSingleObjectManager().getSettings();
            return  settings;
        }
        else {
            settings = new Settings();
            getSingleObjectManager().addSettings(settings);
            return getSingleObjectManager().getSettings();
        }
    }
    /**
     * Updates the cache and the stored row together. Editing the object returned by getSettings
     * changes only memory until that object is passed here.
     */
    public void updateSettings(Settings settings) {
        this.settings = settings;
        getSingleObjectManager().updateSettings(settings);
    }

    /**
     * Reads storage on every call and refreshes the cached field. When nothing is stored it
     * returns null but leaves the field as it was.
     */
    public FieldRep getFieldRep() {
        if(getSingleObjectManager().getFieldRep() != null){
            fieldRep = getSingleObjectManager().getFieldRep();
            return fieldRep;
        } else return null;
    }
    /**
     * Stores the rep through addFieldRep, so getFieldRep, isLoggedIn, isPro and isLite all see it
     * afterwards.
     */
    public void setFieldRep(FieldRep fRep) {
        fieldRep = fRep;
        getSingleObjectManager().addFieldRep(fRep);
    }
    public Header getContentHeader() {
        if(contentHeader == null){
            contentHeader = new BasicHeader("Content-Type", "application/json");
            return contentHeader;
        } else return contentHeader;
    }
    /**
     * The header is rebuilt on every call, so it carries the token of whichever field rep is
     * currently stored. It needs a stored rep, because getFieldRep returns null without one.
     */
    public Header getAuthHeader() {
        authHeader = new BasicHeader("X-AUTH-TOKEN", getFieldRep().getAuthToken());
        return authHeader;
    }

    public QuestionManager getQuestionManager() {
        if(this.questionManager != null) return this.questionManager;
        else {
            DataManager.init(this);
            this.questionManager = new QuestionManager(this);
            return this.questionManager;
        }
    }
    public FormManager getFormManager() {
        if(this.formManager != null) return this.formManager;
        else {
            DataManager.init(this);
            this.formManager = new FormManager(this);
            return this.formManager;
        }
    }
    /**
     * Copies the questions into a new ArrayList, so adding or removing entries does not change the
     * form's own collection.
     */
    public ArrayList<Question> getQuestionsFromForm(Form form) {
        return new ArrayList<Question>(form.getQuestions());
    }

    /**
     * Replaces the stored record rather than merging into it: the record is cleared first and a
     * new one is written only when a job is open. With no open job, storage ends up empty and cm
     * is null.
     */
    public void saveCurrentModels() {
        cm = null;
        getSingleObjectManager().clearCurrentModels();
        if(getCurrentJob() != null) {
            cm = new CurrentModels(getCurrentJob());
            if(getCurrentTask() != null) {
                cm.setCurrentTask(getCurrentTask());
            }
            if(getCurrentPhoto() != null) {
                cm.setCurrentPhoto(getCurrentPhoto());
            }
            getSingleObjectManager().addCurrentModels(cm);
        }
    }
    /**
     * Only non-null entries overwrite the in-memory selection, and cm keeps the loaded record. The
     * stored record is then cleared, so each save is restored once, until saveCurrentModels or
     * onTerminate writes a new one.
     */
    public void loadCurrentModels() {
        cm = getSingleObjectManager().getCurrentModels();
        if(cm != null) {
            if(cm.getCurrentJob() != null) setCurrentJob(cm.getCurrentJob());
            if(cm.getCurrentTask() != null) setCurrentTask(cm.getCurrentTask());
            if(cm.getCurrentPhoto() != null) setCurrentPhoto(cm.getCurrentPhoto());
        }
        getSingleObjectManager().clearCurrentModels();
    }

    public List<Job> getAllJobs() {
       return getJobManager().getAllJobs();
    }
    /**
     * Never returns null: a null result from the form manager becomes an empty list.
     */
    public List<Form> getFormsForJob(Job job) {
        List<Form> forms = getFormManager().getFormsForJob(job);
        if(forms == null) forms = new ArrayList<Form>();
        return forms;
    }

    /**
     * Clearing the job wipes the whole stored record and nulls all three references in cm. The
     * currentTask and currentPhoto fields keep their values.
     */
    public void clearCurrentJob() {
        currentJob = null;
        clearCurrentModels();
    }
    /**
     * When cm is null it is loaded from storage first, and an update is written only when the
     * record actually holds a task.
     */
    public void clearCurrentTask() {
        currentTask = null;
        if(cm != null) {
            if(cm.getCurrentTask() != null){
                cm.setCurrentTask(null);
                getSingleObjectManager().updateCurrentModels(cm);
            }
        } else {
            cm = getSingleObjectManager().getCurrentModels();
            if(cm != null) {
                if(cm.getCurrentTask() != null){
                    cm.setCurrentTask(null);
                    getSingleObjectManager().updateCurrentModels(cm);
                }
            }
        }
    }
    /**
     * Follows the same steps as clearCurrentTask, applied to the photo.
     */
    public void clearCurrentPhoto() {
        currentPhoto = null;
        if(cm != null) {
            if(cm.getCurrentPhoto() != null){
                cm.setCurrentPhoto(null);
                getSingleObjectManager().updateCurrentModels(cm);
            }
        } else {
            cm = getSingleObjectManager().getCurrentModels();
            if(cm != null) {
                if(cm.getCurrentPhoto() != null){
                    cm.setCurrentPhoto(null);
                    getSingleObjectManager().updateCurrentModels(cm);
                }
            }
        }
    }
    /**
     * Clears storage but keeps the cm object with all three references set to null. Later clear
     * calls therefore find cm non-null and skip the storage read.
     */
    public void clearCurrentModels() {
        getSingleObjectManager().clearCurrentModels();
        if(cm != null) {
            cm.setCurrentPhoto(null);
            cm.setCurrentTask(null);
            cm.setCurrentJob(null);
        }
    }

    public void deletePhoto(Photo photo) {
        // If external storage reports MEDIA_UNMOUNTED, nothing is deleted, not even the database
        // record. Otherwise the record is deleted whether or not an image file existed.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_UNMOUNTED)) {
            return;
        } else {
            if(photo.getPath() != null) {
                File imageFile = new File(photo.getPath());
                if(imageFile.exists()) {
                    File parent = imageFile.getParentFile();
                    imageFile.delete();
                    // Removes the parent folder once the deleted image was its last entry.
                    if(parent.exists()&&parent.isDirectory()){
                        File[] dirList = parent.listFiles();
                        if(dirList.length <= 0) parent.delete();
                    }
                }
            }
            getPhotoManager().deletePhoto(photo);
        }
    }
    /**
     * Returns true when the task manager finds at least one task for this job.
     */
    public boolean jobHasTasks(Job job) {
        List<Task> tasks = getTaskManager().getTasksForJobOnly(job);
        if(tasks.size() > 0) return true;
        else return false;
    }

    public void logout() {
        // DataManager.init runs first so the helper is available. The database is wiped and
        // WakefulIntentService alarms are cancelled before any in-memory state is reset.
        DataManager.init(this);
        DataManager.getInstance().getHelper().clearDatabase();
        WakefulIntentService.cancelAlarms(this);
        loggedIn = false;
        clearCurrentPhoto();
        clearCurrentTask();
        clearCurrentJob();
        fieldRep = null;
        settings = null;
        cm = null;
        // Account checks fall back to the free level until a new field rep is stored.
        accountLevel = REOFREE;

        // With these fields nulled, each lazy getter rebuilds its manager the next time it is
        // used.
        soManager = null;
        jobManager = null;
        taskManager = null;
        noteManager = null;
        photoManager = null;
        photoNoteManager = null;
        questionManager = null;
        formManager = null;
        currentQuestion = null;
        authHeader = null;
    }

    /**
     * Builds a fixed questionnaire of 25 questions for the given job. The form is added first,
     * then each question is created against cyForm with its number from 1 to 25, and all of them
     * are saved in that order after the list is complete.
     */
    public void createCyprexxForm(Job newJ) {
        Form cyForm = new Form(newJ, "Maintenance Vendor Questionnaire");
        getFormManager().addForm(cyForm);
        List<Question> questions = new ArrayList<Question>();

        Question completeDate = Question.textInputInit(cyForm, 1, "Complete Date?");
        // Question 1 is the only question created inactive.
        completeDate.setActive(false);
        questions.add(completeDate);

        questions.add(Question.yesNoInit(cyForm, 2, "Is this vacant land?"));

        questions.add(Question.yesNoInit(cyForm, 3, "Was the property secure upon arrival?"));

        Question quesQ4 = Question.yesNoInit(cyForm, 4, "Was there an issue accessing the house interior?");
        quesQ4.setTextOnChoice(1);
        questions.add(quesQ4);

        Question quesQ5 = Question.yesNoInit(cyForm, 5, "Did you take pictures of the lockbox with key inside and proper access code? Choose No if lock box or keys were missing.");
        quesQ5.setTextOnChoice(2);
        questions.add(quesQ5);

        Question quesQ6 = Question.yesNoInit(cyForm, 6, "Was the property secure when you left?");
        quesQ6.setTextOnChoice(2);
        questions.add(quesQ6);

        Question quesQ7 = Question.yesNoNAInit(cyForm, 7, "Was the pool and/or spa secure?");
        quesQ7.setTextOnChoice(2);
        questions.add(quesQ7);

        questions.add(Question.yesNoInit(cyForm, 8, "Was the Fannie Mae Home Path material found within the property"));

        Question quesQ9 = Question.yesNoInit(cyForm, 9, "Are there any visible signs of vandalism?");
        quesQ9.setTextOnChoice(1);
        questions.add(quesQ9);

        // This one options list backs both question 10 and question 11.
        ArrayList<String> options = new ArrayList<String>();
        options.add("Yes");
        options.add("No");
        options.add("Redemption/PPE");
        options.add("Not Present");
        questions.add(Question.multipleChoiceInit(cyForm, 10, "Did you take pictures of the appliances?", options, false));
        questions.add(Question.multipleChoiceInit(cyForm, 11, "Did you take pictures of the A/C unit?", options, false));

        questions.add(Question.yesNoNAInit(cyForm, 12, "Did you take pictures of the for sale sign? Choose N/A if none present."));
        questions.add(Question.yesNoNAInit(cyForm, 13, "If none was present, to the best of your knowledge, is this an HOA community?"));

        questions.add(Question.yesNoInit(cyForm, 14, "Is the Emergency Contact Notice posted?"));

        Question quesQ15 = Question.yesNoInit(cyForm, 15, "Are there any Code Violation Notices posted?");
        quesQ15.setTextOnChoice(1);
        questions.add(quesQ15);

        questions.add(Question.yesNoInit(cyForm, 16, "Power On?"));
        questions.add(Question.yesNoInit(cyForm, 17, "Water On?"));
        questions.add(Question.yesNoNAInit(cyForm, 18, "Gas On?"));

        Question quesQ19 = Question.yesNoNAInit(cyForm, 19, "Is the heating system winterized?");
        quesQ19.setTextOnChoice(2);
        questions.add(quesQ19);

        Question quesQ20 = Question.yesNoInit(cyForm, 20, "If no, is the temperature set to 55 degrees?");
        quesQ20.setTextOnChoice(2);
        questions.add(quesQ20);

        Question quesQ21 = Question.yesNoInit(cyForm, 21, "Did you take the following pictures of winterization; water heater, breaker, zip tie, thermostat");
        quesQ21.setTextOnChoice(2);
        questions.add(quesQ21);

        Question quesQ22 = Question.yesNoInit(cyForm, 22, "Were all services completed to specifications and standards?");
        quesQ22.setTextOnChoice(2);
        questions.add(quesQ22);


        Question quesQ23 = Question.yesNoInit(cyForm, 23, "Are all safety hazards remediated or bid submitted if over the allowable");
        quesQ23.setTextOnChoice(2);
        questions.add(quesQ23);

        ArrayList<String> recommendedServices = new ArrayList<String>();
        recommendedServices.add("Landscape Package");
        recommendedServices.add("Gutter Package");
        recommendedServices.add("Exterior Package");
        recommendedServices.add("Gutter Repair");
        recommendedServices.add("Fence Repair");
        questions.add(Question.multipleChoiceInit(cyForm, 24, "Select any of the following if the service(s) are recommended at this property.", recommendedServices, true));

        questions.add(Question.yesNoInit(cyForm, 25, "Complete Form?"));

        for(Question q : questions) {
            getQuestionManager().addQuestion(q);
        }
    }

    public boolean isPro() {
        // Refreshes accountLevel from the stored rep on every call. With no rep, the last cached
        // level is used, which is REOFREE after logout.
        if(getFieldRep() != null) accountLevel = getFieldRep().getAuthLevel();
        if(accountLevel == REOPRO) return true;
        else return false;
    }
    public boolean isLite() {
        if(getFieldRep() != null) accountLevel = getFieldRep().getAuthLevel();
        // Both REOPRO and REOLITE pass, so every pro account also counts as lite; REOFREE fails.
        if(accountLevel == REOPRO || accountLevel == REOLITE) return true;
        else return false;
    }

    /**
     * For example, serverId 42 gives APIBASE followed by /jobs/42. The task, note and photo
     * helpers also sit directly under APIBASE, as /tasks/42 and so on.
     */
    public String getJobUrl(int serverId) {
        return APIBASE + SLASHJOBS + serverId;
    }
    public String getTaskUrl(int serverId) {
        return APIBASE + SLASHTASKS + serverId;
    }
    public String getNoteUrl(int serverId) {
        return APIBASE + SLASHNOTES + serverId;
    }
    public String getPhotoUrl(int serverId) {
        return APIBASE + SLASHIMAGES + serverId;
    }
    public String getPhotoNoteUrl(int serverId) {
        // This helper writes its path segment inline instead of using a SLASH constant.
        return APIBASE + "/photo_notes/" + serverId;
    }

    public int getBakPhotoCount() {
        // Counts the files in the backup folder on external storage and caches the result. Because
        // 0 means not yet counted, an empty folder is counted again on every call.
        if(bakPhotoCount == 0) {
            String storPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            File back = new File(storPath + File.separator + "taskmagik" + File.separator + "backup" + File.separator);
            bakPhotoCount = Util.fileCount(back);
        }
        return bakPhotoCount;
    }
    public void setBakPhotoCount(int bakPhotoCount) {
        this.bakPhotoCount = bakPhotoCount;
    }

    public long getBakPhotoSizeLimit() {
        // Enforces a floor of 1024 and stores it, so a limit of 500, or the default 0, reads back
        // as 1024.
        if(bakPhotoSizeLimit < 1024) bakPhotoSizeLimit = 1024;
        return bakPhotoSizeLimit;
    }

    public void setBakPhotoSizeLimit(long bakPhotoSizeLimit) {
        this.bakPhotoSizeLimit = bakPhotoSizeLimit;
    }

    /**
     * Returns the stored message string, which stays null until setCcProblem is called.
     */
    public String isCcProblem() {
        return ccProblem;
    }

    public void setCcProblem(String ccProblem) {
        this.ccProblem = ccProblem;
    }
}
